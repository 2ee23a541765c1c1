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

/**
 * Serves as the click listener for the player buttons and, through refreshList, as the adapter's
 * item-click and context-menu listener, so row taps and long presses all arrive in the methods of
 * this class.
 */
public class Audio469249 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by all instances of this activity; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the label resource has not been resolved yet; onCreate fills it once through
     * AppInfo, and the share paths use it to build the fallback message that names the app.
     */
    int appLabelResId = -1;
    private static boolean initialized = true;

    /**
     * Key in the activity's own preferences from getPreferences, which is a different file from
     * getAudioPreferences; savePlaybackState writes the first fully visible row here and
     * refreshList scrolls back to it.
     */
    private static final String PREF_LAST_LIST_INDEX = "listIndex";

    /**
     * Extra read by AudioServiceReceiver from an ERROR broadcast; a missing extra leaves the title
     * line unchanged.
     */
    private static final String ERROR_MESSAGE_EXTRA = "com.dev.app.nawal.zoghbi.extra.ERROR_MESSAGE";

    /**
     * Managed dialog ids for showDialog: the progress dialog is shown first while metadata is
     * fetched, and showTrackInfo removes it and opens the track-info dialog in its place.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's own list, null until it is built or loaded; onServiceConnected may replace it
     * with the service's instance when both describe the same playlist, so list rows and the
     * service share one current index.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * bindPending is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart checks both so a bind still in flight is not repeated, and onStop unbinds
     * when either is set.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;

    private int toolbarColor;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheApi boundCacheState;

    /**
     * Created with the activity on the main thread, so runnables posted to it from track-info
     * callbacks run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop so a reconciliation pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created once by showToast and then reused, so each new shuffle or repeat message is set on
     * the same toast object instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Captured in onCreateOptionsMenu only while needRefresh is set; while it is null,
     * showRefreshIcon records the request in progressStarted so the spinner can be started once
     * the menu exists.
     */
    private MenuItem refreshItem;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * pendingType holds the menu group of a pending sound request and
     * pendingTrackIndex its track index. -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Set together by requestWriteSettingsPermission and checkPermissionAndSetRingtone, and reset
     * together to -1 on every exit: dialog refusal or cancel, a settings screen that still denies
     * access, a completed permission result, or a sound set at once.
     */
    private int pendingTrackIndex = -1;

    /* package */ String trackInfoTitle;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ boolean showingTrackInfo;
    /* package */ int trackInfoScrollY;
    /* package */ AudioItem pendingTrackItem;
    /* package */ BaseLoadTask pendingTask;
    /* package */ View trackInfoView;
    /* package */ volatile String lastBadHtml;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each must stay unique
     * so restored values do not overwrite one another.
     */
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";

    /**
     * Keeps lastBadHtml across recreation; isDifferentFromLastBad compares a live stream URL with
     * it to decide whether metadata is fetched again.
     */
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    /**
     * Holds pendingTrackItem as a Parcelable; its presence after recreation means a metadata fetch
     * was under way, which makes onCreate ask the playlist manager for a max age of 0.
     */
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    /**
     * Saves progressStarted so a refresh spinner still owed to the menu survives recreation.
     */
    private static final String START_PROGRESS_STATE = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_STATE = "StatusText";

    /**
     * Mirrors the last text given to setTrackTitle, even when the view is missing; several
     * handlers compare it with the no_track string to decide whether a track name may be replaced
     * or blanked.
     */
    private String statusText;
    private boolean blinkState = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in every onPause.
     */
    private boolean wasRetained;

    // Toggles the current time label while playback is paused.
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is found lazily by setCurrentTime, so the blink does nothing until a time
            // has been shown. With blinkState false the first run hides the label, the next shows
            // it; stopBlinking forces it visible but leaves blinkState as it was, so the next
            // start continues from that phase.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * True while the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is set.
     */
    private boolean needRefresh;
    private boolean progressStarted;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * autoPlayTrack holds the row index from the launching intent's AutoPlayTrack extra, -1 for
     * none, and autoPlayPending asks for a start from row 0; onServiceConnected or refreshList
     * consumes them, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private boolean shareMenuEnabled = true;

    /**
     * Adopts or hands over a playlist when the playback service connects and then starts any
     * auto-play request; order matters because the playlist choice decides what
     * isServicePlayingPlaylist reports.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; its get() result is stored as is,
            // which is why audioService is null-checked below before any call.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls are redrawn for whatever
            // list the service held at connection time; blinking resumes only when that list is
            // this one and paused.
            refreshPlayerUi();
            if (audioService != null) {
                if (isServicePlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has no usable list, so it receives this one with start index 0
                    // and auto-start cleared, leaving playback to an explicit play request.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: the service's instance replaces the activity's so its
                        // current index and playback state drive the rows, and the adapter is
                        // switched to it. A different list is left alone, and the service keeps
                        // what it holds.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the intent takes precedence over a pending start at
                    // row 0; both are cleared after use so a later reconnection does not start
                    // playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons follow the stored preferences rather than the service, so they match what the
            // options menu shows as checked.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it is pointed at the shared cache file and loads this
     * screen's own cache file; on disconnect the binding flag and the cached state are dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.load("Audio469249_cache.dat");
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            boundCacheState = null;
        }
    };

    /**
     * The stored name is looked up with valueOf, which throws IllegalArgumentException for a name
     * that is not a RepeatMode constant. Since getString has a default, a non-null mode comes back
     * whenever the preferences object exists; the playlist, service and OFF fallbacks matter only
     * when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Example: nothing stored yet gives the default OFF; a stored ONE_TRACK gives
            // ONE_TRACK even if the playlist in memory carries another mode.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the
     * default; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the scroll position and, when a playlist exists, its playback state name and current
     * index to the activity's own preferences; called from onPause and before a manual refresh.
     * Nothing is written until the layout manager exists.
     */
    private void savePlaybackState() {
        // Store the list position and the player state.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example on an empty list, and row 0 is stored instead so refreshList gets a valid
            // position.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences states = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = (states != null ? states.edit() : null);
            if (editor != null) {
                editor.putInt(PREF_LAST_LIST_INDEX, index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Called by the adapter with the long-pressed row. Every entry uses the row index as its item
     * id and the action as its group id, which onContextItemSelected decodes; for example, a long
     * press on row 3 with ringtones enabled adds an entry with group 1 and id 3.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            // An index outside the list leaves the menu empty, with no header.
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(CONTEXT_MENU_TRACK_INFO_ITEM, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    // A row without an item still gets the sound and share entries but no
                    // track-info entry, and a generic header.
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Only show ringtone/notification/alarm commands if we
                // are able to...
                if (ringtoneEnabled && isCellularPhone()) {
                    contextMenu.add(CONTEXT_MENU_RINGTONE_ITEM, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ITEM, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(CONTEXT_MENU_ALARM_SOUND_ITEM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(CONTEXT_MENU_SHARE_ITEM, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Context menu groups.
    private static final int CONTEXT_MENU_RINGTONE_ITEM = 1;
    /**
     * Groups 1 to 3 also serve as the permission request codes in checkPermissionAndSetRingtone
     * and onRequestPermissionsResult, so changing them changes which codes reach the default
     * branch that calls super.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ITEM = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ITEM = 3;
    private static final int CONTEXT_MENU_SHARE_ITEM = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ITEM = 6;

    /**
     * Each flag gates both the matching context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /* package */ final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /* package */ Audio469249 activity;

        /**
         * Runs on a worker thread and reads the activity through its activity field, which must be
         * set before execute. For each playlist item the cache service tracks, it reconciles the
         * cache record with the file on disk and, when a service exists, with current playback,
         * and it returns whether any record changed so onPostExecute can redraw. The loop checks
         * isCancelled before each item so cancel stops it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean modified = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean cacheAutoSync = CacheSettings.isCacheEnabled();
                boolean cacheAutoSyncDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another list, AudioItem.empty() gives isSameTrack a
                    // non-null argument; the playback update below is gated by playingPlaylist as
                    // well, so no row of this list gets the service's state.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean playing = item.isSameTrack(current);
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem ci = activity.audioCacheService.getItem(key);
                                // A flagged record keeps its flag only while caching is enabled
                                // and its file still exists; otherwise the flag is cleared.
                                // Example: caching on and file deleted clears the flag and marks
                                // the pass as modified.
                                if (ci.flagged) {
                                    if (!(cacheAutoSync && activity.isCachedFilePresent(ci.filePath))) {
                                        activity.audioCacheService.setFlag(key, false);
                                        modified = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAutoSync && activity.isCachedFilePresent(ci.filePath)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // state comes from ci as fetched at the top of this iteration,
                                // before the setFlag and setStatus calls above.
                                CacheItem.CacheState state = ci.state;
                                // With auto-download enabled, a queued entry starts downloading,
                                // but only for cacheable items that are not live streams.
                                if (cacheAutoSyncDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !playing)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; in any
                            // other state the continue leaves the record and the modified flag
                            // untouched.
                            if (playingPlaylist && playing) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(key, newState);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem ci = activity.audioCacheService.getItem(key);
                                if (ci.flagged) {
                                    if (cacheAutoSync && activity.isCachedFilePresent(ci.filePath)) {
                                        // The continue statements skip records that need no
                                        // change, so modified becomes true only when a flag or
                                        // state was written.
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(key, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAutoSync && activity.isCachedFilePresent(ci.filePath)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The result is boxed so it can pass through AsyncTask's Object result type to
            // onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws every row only when the pass was not cancelled and
         * changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playback service's local broadcasts. Any broadcast arriving while the service
     * holds a different playlist is dropped first, so this screen's controls never show another
     * list's progress or state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.STATE");
                intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name; the
                // player-type extra is read but its value is not used.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A track is being prepared: its title is shown, the pause button appears at
                    // once, and position and time are reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again before the
                        // reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title line is blanked only while it shows a track name; an existing
                        // no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi re-reads duration and position and schedules
                        // progressRunnable, which stops rescheduling itself once playback ends.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-row play indicators follow the
                // service; this relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same unit as the seek bar maximum, which refreshPlayerUi
                // takes from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message; while the service is stopped, new text
                // is replaced by an empty string unless the line already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.dev.app.nawal.zoghbi.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                if (message != null) {
                    setTrackTitle(message);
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
     * Turns playlist-manager results into a new list: loaded and expanded lists replace the
     * current one and are handed to the service, a missing saved file starts an expansion, and
     * errors stop the refresh spinner where needed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist must
                // compare the service's list with the old one. It is true when the service has no
                // list or the same list, in which case the service takes the new instance below.
                boolean doManualRefresh = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager publishes its result in a static slot; null leaves the current list
                // and controls untouched.
                Playlist newPlaylist = Audio469249_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored preferences win over whatever modes the loaded file carried, so the
                    // user's last choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded list, now carrying the stored modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (doManualRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from resources; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, except that it is not saved here, since
                // expandPlaylist already asks the manager to save after expanding; the spinner is
                // hidden whether or not a list arrived.
                boolean doManualRefresh = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio469249_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (doManualRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshIcon();
            }
            else if ("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // screen, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when both lists are the same.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new list exist; when the service holds no
        // list, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The index transfer runs only when the service's list is not equal to the
                // activity's current playlist, that is, the one about to be replaced.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist in the service is left untouched, including its
                        // playback state.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's own index is -1 or no longer points at the service's
                    // current track, that track is searched in the new list, first as an item and
                    // then by URL. Example: the service plays a track at row 4, and after
                    // expansion it sits at row 6, so indexOf gives 6.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1, so a track missing from the new list leaves the new
                    // list's own index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows drawn from the new list show the
                // right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Cache paths are stored relative; getFilePath resolves them before the existence check. A
     * null or empty path, or no bound cache service, counts as absent.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshIcon();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onClick(View view) {
    
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                // The service receives this playlist before the play intent, even if it held
                // another one, and the intent names the playlist's current index, or 0 without a
                // playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service holds this list, it moves to the previous track itself;
                    // otherwise only the playlist cursor moves and the rows redraw, without
                    // starting playback.
                    if (isServicePlayingPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Mirrors prev: the service advances while it holds this list; otherwise the
                    // cursor advances for a manual reason and rows redraw.
                    if (isServicePlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes using the stored value, so the toggle
                    // stays right even before a playlist exists.
                    Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode mode = getSavedRepeatMode();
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
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the track row and the group id the action, both set in onCreateContextMenu;
     * an id of -1 and unknown groups go to super. Example: group 2 on row 5 where system settings
     * may not be written opens the write-settings request, and once access exists, the
     * storage-permission step follows for row 5.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE_ITEM:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_MENU_RINGTONE_ITEM, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_ITEM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND_ITEM:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_MENU_NOTIFICATION_SOUND_ITEM, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND_ITEM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND_ITEM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_MENU_ALARM_SOUND_ITEM, index);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND_ITEM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_ITEM:
                    if (shareEnabled) {
                        // The share text comes from describeTrack, with the app-name sentence as
                        // fallback; errors are reported by toast and no share sheet is opened.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String message = describeTrack(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO_ITEM:
                    // The chosen item is stored and the progress dialog is shown; onPrepareDialog
                    // then starts the fetch that fits the item.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.source.isLive();
                            pendingTrackItem = track;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Cache and play
                case 11:
                    // Builds a deferred PLAY request carrying the row, the playlist id, the
                    // manager prefix and a nested request to reload the saved playlist, so
                    // playback can start once the download ends. Each PendingIntent gets its own
                    // code from IdGenerator.next, so otherwise equal intents do not resolve to one
                    // PendingIntent.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.source.isLive()) {
                            int code = IdGenerator.next();
                            Playlist autoPlayPlaylist = playlist;
                            String title = track.title;
                            Intent autoPlayIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                            if (autoPlayPlaylist != null) {
                                autoPlayIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_MANAGER_PREFIX", Audio469249_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TITLE", title);
                            }
                            Intent prepareIntent = Audio469249_PlaylistManager.createLoadIntent(this, "Audio469249_playlist.json");
                            autoPlayIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), prepareIntent, 0));
                            PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, code, autoPlayIntent, 0);
                            if (pendingAutoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download with auto-play is sent as a DOWNLOAD intent to a
                                // started cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.url, false, true, pendingAutoPlayIntent);
                                }
                                else {
                                    Intent download = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", track.url);
                                    download.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", true);
                                    download.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                    startService(download);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns at once, so no analytics names are looked up when the
                                // deferred request could not be built.
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Cache for offline use
                case 12:
                    // Only cacheable tracks that are not live streams can be stored; auto-play is
                    // off on this path.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.url);
                            }
                            else {
                                Intent download = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", track.url);
                                download.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Cancel a download
                case 13:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                // Delete the stored file
                case 19:
                    // Deletion goes to the bound cache service, or to a started one through a
                    // DELETE intent.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(track.url);
                            }
                            else {
                                Intent delete = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", track.url);
                                startService(delete);
                            }
                        }
                    }
                    break;
                // Play
                case 14:
                // Both play groups lead to the same playTrack path as a row tap.
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause
                case 16:
                    // Pausing is sent only while the service holds this playlist and the row is
                    // playable, so a different list's playback is not paused from here.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isPlayable = (isSame ? playlist.isPlayable(index) : false);
                            if (isSame && isPlayable) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stop
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isPlayable = (isSame ? playlist.isPlayable(index) : false);
                            if (isSame && isPlayable) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Rewind to the start
                case 18:
                    // Rewinding needs the service: with this list in the service and a playable
                    // row, playback seeks to 0 and the cached progress resets; otherwise only the
                    // cached progress for that URL resets, and the rows redraw after either
                    // change.
                    boolean modified = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isPlayable = (isSame ? playlist.isPlayable(index) : false);
                            if (isSame && isPlayable) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUrl(index), 0);
                                }
                                modified = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                                modified = true;
                            }
                            if (modified) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Prefers the service's current title unless it is the no_track text, adding the
                // URL for remote tracks; without a service track the local current item is
                // described, and an empty result falls back to the app-name sentence.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !(title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrack.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // Reports that there is no current track, whatever the player state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (!superResult) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                int target = (shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(target);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
    
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int target;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    // Listing default with OFF makes any other mode check the off entry.
                    default:
                    case OFF:
                        target = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        target = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        target = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(target);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
    
        return super.onPrepareOptionsMenu(menu);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // The request is stored before the dialog opens because the answer arrives later, through
        // onActivityResult.
        pendingType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // Opens the system screen for this package's
                                          // write-settings access, with request code 50, which
                                          // onActivityResult matches.
                                          intent.setData(Uri.parse("package:com.dev.app.nawal.zoghbi"));
                                          int REQUEST_CODE = 50;
                                          startActivityForResult(intent, REQUEST_CODE);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  pendingType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio469249_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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
    
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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
    
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain the recycler id.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getLabelResId(this);
        }
    
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            // A restored pending item means the managed progress dialog will be shown again, and
            // onPrepareDialog restarts the fetch.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(START_PROGRESS_STATE);
            needRefresh = savedInstanceState.getBoolean(REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
        }
    
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no AutoPlayTrack extra; the notification flag is read
            // without effect.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
    
        // When the manager is not already loading, the source is chosen here; otherwise a load in
        // flight, for example across rotation, is not restarted.
        if (!Audio469249_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio469249_track_types,
                    R.array.Audio469249_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86,400,000 ms, that is 24 × 60 × 60 × 1000, or 0 while track info
                // is shown or being fetched.
                long freshness = showingTrackInfo || gettingTrackInfo ? 0L :  24L * 60L * 60L * 1000L;
                loadPlaylist(freshness);
            }
            else {
                // A list that cannot be expanded is built synchronously from the resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio469249/playlist_897663_532887_469249";
                Playlist.PlaylistExpander resources = expander.withResources(this,
                        R.array.Audio469249_track_files,
                        R.array.Audio469249_track_titles,
                        R.array.Audio469249_track_descriptions,
                        R.array.Audio469249_track_types);
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getSavedShuffleMode();
                resources.repeatMode = getSavedRepeatMode();
                resources.playlistId = getClass().getName();
                playlist = resources.build();
    
                refreshList();
            }
        }
        else {
            // Only a fresh launch recomputes the expandable flags, since a restored bundle already
            // carries them; a running expansion shows the spinner again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio469249_track_types, R.array.Audio469249_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio469249_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
    
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
        AdManager.attach(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive its tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
    
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        wasRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio469249_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable(GETTING_TRACK_INFO_STATE, pendingTrackItem);
        }
        state.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
        state.putBoolean(START_PROGRESS_STATE, progressStarted);
        state.putBoolean(REFRESH_ACTION_STATE, needRefresh);
        state.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);
        state.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
    
        // Connect to audio player
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent mediaIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.START", null, this, AudioService.class);
            mediaIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
            bindService(mediaIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register your intent receivers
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
            IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    
        // Draws the idle state until the connection arrives and onServiceConnected redraws.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
    
        if (playlistExpandable) {
            if (!Audio469249_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight, since bindService has already registered
        // the connection.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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
        // Cached views are dropped so later calls look them up again; hideRefreshIcon also clears
        // progressStarted.
        titleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external-storage write permission
     * is held. Without it, the permission is requested with the menu group (1 to 3) as request
     * code. The track index stays in pendingTrackIndex, which onRequestPermissionsResult
     * reads back. When permission is already held, the sound is set at once and the pending values
     * are cleared.
     */
    private void checkPermissionAndSetRingtone(int type, int position) {
        pendingType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
    
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // pendingType equals type at this point,
                                                  // so the request code matches the direct request
                                                  // below.
                                                  ActivityCompat.requestPermissions(
                                                          Audio469249.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingType);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          pendingType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else {
            // With permission held, the menu group is mapped to a RingtoneManager type; an unknown
            // group sets nothing, and the pending values are cleared in either case.
            switch (type) {
                case CONTEXT_MENU_RINGTONE_ITEM:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND_ITEM:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND_ITEM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout tools = findViewById(R.id.music_controls);
            if (tools != null) {
                tools.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469249_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Causes play controls, track status and progress bars to be recreated
     * based on the state of the audio service.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop clears the field. The active branch needs the
        // service to hold this playlist: the maximum is the duration, the progress the position,
        // and while playing progressRunnable is posted after 1000 ms. Example: getPosition gives
        // -1, so progress is 0 and the label reads 0:00.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is known yet or the status is
                    // empty or no_track, so text that came from broadcasts is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    String position;
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        position = TimeFormatter.format(duration);
                    }
                    else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTime(position);
                    duration = audioService.getDuration();
                    position = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTime(position);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags act, and they seek only
                // while the service still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle branch: controls disabled and zeroed, no_track shown, blinking stopped and
                // rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String text = "0:00";
                setCurrentTime(text);
                setTotalTime(text);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String text;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private boolean isServicePlayingPlaylist() {
        // Reports that the service holds the same playlist, not that it is playing; most controls
        // use it as their gate.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    void stopBlinking() {
        // Stops only once the time label has been found, since there is nothing to restore before
        // that.
        if (blinkHelper != null)
        {
            if (currentTimeView != null)
            {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTime(String value) {
        // The label is found on first use and cached, which is why onStop needs no reset for it.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void showRefreshIcon() {
        // With the menu item present, its action view is expanded now and nothing stays pending;
        // without it, progressStarted records the request for onCreateOptionsMenu.
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressStarted = pending;
    }

    private void hideRefreshIcon() {
        // Collapses the spinner if the menu item exists and clears any pending request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    private void expandPlaylist() {
        // Publishes a list built with the stored modes in the manager's static slot before
        // starting EXPAND with the resource ids, file name and save-after-expanding flag; the
        // result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469249_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio469249/playlist_897663_532887_469249";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = getClass().getName();
        Audio469249_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469249_track_files);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469249_track_titles);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469249_track_descriptions);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469249_track_types);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469249_playlist.json");
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    private void loadPlaylist(long freshness) {
        // The max age goes to the manager, which answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.action.LOAD", null, this, Audio469249_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469249_playlist.json");
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        startService(intent);
    }

    private void savePlaylist() {
        // The manager saves from its static slot, so the current playlist, which may be null, is
        // published there before the SAVE intent starts.
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.action.SAVE", null, this, Audio469249_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469249_playlist.json");
        Audio469249_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        // A private preferences file named after the package, holding the shuffle and repeat
        // modes; it is separate from the activity preferences used for scroll and state.
        return getSharedPreferences("com.dev.app.nawal.zoghbi.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause shows only when requested and the service holds this playlist; exactly one of the
        // two buttons is visible afterwards.
        boolean showingPause = (showPause && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so comparisons elsewhere
        // follow the intended text.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The cursor moves first, so even without a service the row is selected. The item comes
        // from the adapter, which may hold the service's list instance.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            // The service gets this playlist with auto-start off and then an explicit PLAY for the
            // row; titleView is cleared so the next title update looks the view up again.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // Without a binding, the play intent itself is used to bind, and onServiceConnected
            // later redraws; with one, the UI redraws at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    private void refreshList() {
        // Creates the adapter on the first call, passing this activity as all three listeners, and
        // later calls only swap the playlist; either way the saved scroll row is restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469249);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences states = getPreferences(MODE_PRIVATE);
        if (states != null) {
            int index = states.getInt(PREF_LAST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    
        // Start playing selected track, if needed
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on another list; a
            // playing service keeps playing and the request is dropped. Example: AutoPlayTrack 2
            // with the service paused on another playlist calls playTrack(2).
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so the flags need no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int option) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops the fetch and removes the dialog, so the next showDialog builds a
                // new one; with no fetch running it just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        String heading;
                        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty title falls back to the no-title text instead of hiding the
                            // section.
                            heading =
                                    (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                                getString(R.string.track_has_no_title));
                            titleTextView.setText(heading);
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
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
                        }
                        else {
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
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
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
                        }
                        else {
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
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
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
                        }
                        else {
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
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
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
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog has laid out its
                                    // content and the saved offset can be reached.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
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
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Starts the fetch that fits the pending item. A live stream gets a metadata
                // request unless its URL equals lastBadHtml, in which case an empty result is
                // shown at once; other items read their own tags.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        boolean different = isDifferentFromLastBad(item.url);
                        if (different) {
                            pendingTrackItem = item;
                            MetadataTask metadataTask = new MetadataTask(new Audio469249TrackResultListener(this, item));
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, ResolvedTrack.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        InfoCallback listener = new Audio469249TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String path = item.url;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set; for example, folder "audio" and URL "a.mp3" open
                                // "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the pending state is cleared and
                                // the dialog shows only the item's title and description, posted
                                // so it runs after preparation.
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-live remote tracks go through StreamInfoTask. The listener shows
                            // the tags it reads with the item's own title and description.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                    }
                }
                else if (handler != null) {
                    // No pending item, for example a progress dialog restored after its fetch was
                    // dropped, so the dialog is removed in a posted runnable once preparation
                    // ends.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so no fetch starts; while lastBadHtml is null, any
        // non-null URL is different.
        return (url == null ? false :
                !url.equals(lastBadHtml));
    }

    void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
        // Clears the pending state at once and does the dialog work in a posted runnable, so
        // callers on other threads only reach fields here.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable()
                         {
                             @Override
                             public final void run() {
                                 removeDialog(DIALOG_PROGRESS);
                                 String description;
                                 String title;
                                 // ResolvedTrack.empty() is compared by reference, so only the
                                 // instance it returns counts as no result. The stream title, when
                                 // present, follows the item title after two line separators; for
                                 // example, "Radio" and "Song" give "Radio", a blank line, then
                                 // "Song".
                                 if (track != null && track != ResolvedTrack.empty()) {
                                     String lineSeparator = System.getProperty("line.separator");
                                     if (track.getStreamTitle().length() > 0) {
                                         title = item.title + lineSeparator + lineSeparator + track.getStreamTitle();
                                     }
                                     else {
                                         title = item.title;
                                     }
                                     // A non-zero online value selects the online text, and the
                                     // listener counts and bitrate fill one line each.
                                     int status = (track.online != 0 ? R.string.metadata_status_online :
                                                   R.string.metadata_status_offline);
                                     description = new StringBuilder()
                                             .append(getString(status)).append(lineSeparator)
                                             .append(getString(R.string.metadata_current_listeners,
                                                     Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners)))
                                             .append(lineSeparator)
                                             .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(track.peakListeners)))
                                             .append(lineSeparator)
                                             .append(getString(R.string.metadata_max_listeners, Integer.valueOf(track.maxListeners)))
                                             .append(lineSeparator)
                                             .append(getString(R.string.metadata_bitrate, Integer.valueOf(track.bitrate)))
                                             .toString();
                                 }
                                 else {
                                     title = item.title;
                                     description = "";
                                 }
                                 // Artist, album and year are cleared so sections from a previous
                                 // track stay hidden, and the scroll starts at the top.
                                 trackInfoTitle = title;
                                 trackInfoShoutcast = description;
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                                 isDifferentFromLastBad(item.url);
                             }
                         });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = (audioService != null ? audioService.getPlaylist() : null);
        if (list != null) {
            list.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !list.hasSameTracks(playlist))) {
                list.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service, the local list, the icon and the preferences; as with
        // shuffle, a null message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored; the toast is created once with empty text and then reused.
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

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Sequential mode uses the accent tint and shuffle mode the normal tint.
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentTint;
                    break;
                case SHUFFLE:
                    color = normalTint;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentTint;
                    break;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes show the plain repeat icon in the accent tint, ONE_TRACK the
        // repeat-one icon in the normal tint, and ALL_TRACKS the plain icon ending in the normal
        // tint.
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentTint;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalTint;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    color = normalTint;
                    break;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Initial tints used until applyThemeColors runs in onCreate; both start equal.
     */
    private int normalTint = -536870913;
    private int accentTint = -536870913;

    private void applyThemeColors(int tint) {
        // With -1 the normal tint comes from the toolbar theme's primary color and keeps its
        // previous value when the theme attribute is missing; any other value is used directly.
        // The accent is the theme's secondary color with the normal tint as fallback; text and
        // transport buttons get the normal tint, and the shuffle and repeat toggles the accent.
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                normalTint = tint;
            }
        }
        else {
            normalTint = tint;
        }
        accentTint = normalTint;
    
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalTint);
        }
    
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
    
        TextView status = findViewById(R.id.track_title);
        if (status != null) {
            status.setTextColor(normalTint);
        }
    
        TextView timing = findViewById(R.id.time_current);
        if (timing != null) {
            timing.setTextColor(normalTint);
        }
    
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
    
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
    
        TextView ending = findViewById(R.id.time_total);
        if (ending != null) {
            ending.setTextColor(normalTint);
        }
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Below API 23 writing system settings needs no runtime grant, so access is assumed; from
        // API 23 Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a valid row, a track that is not a live
        // stream, and for ringtones a phone-capable device. The item, folder and type then go to
        // SetRingtoneService, whose result actions reach SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.source.isLive()) {
                        String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only the ringtone type needs one.
                        if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean isCellularPhone() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; PHONE_TYPE_NONE means no phone.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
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

    private String describeTrack(AudioItem track) {
        // The title is followed by the non-empty artist, album and year in parentheses, joined by
        // ", ", with the URL after a space for remote tracks; without a title the URL stands
        // alone. Example: title "Song", artist "Band", album "Live", no year gives "Song (Band,
        // Live)". The result is wrapped in the listening_to text.
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.url;
                }
            }
            else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    description = track.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

}
