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

public class Audio469243 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; in this class it is only
     * consulted by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Resource id of the application label, -1 until onCreate resolves it through AppInfo; the
     * share actions pass it to AppInfo.getAppName when no track text is available.
     */
    int appLabelResId = -1;

    // Request codes for system intents
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * onCreateContextMenu passes one of these as the group id and the row position as the item id,
     * and onContextItemSelected switches on the group id, so each group value must stay distinct
     * from the others.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * The cache groups sit at 11 to 19, apart from the sound, share and info groups;
     * onContextItemSelected forwards them to the cache service or the playback service.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY_AGAIN = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Group for the track-info entry, which onContextItemSelected turns into the please-wait
     * dialog and, through onPrepareDialog, an info task.
     */
    private static final int CONTEXT_MENU_GROUP_INFO = 6;

    /**
     * Id for the managed dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; the two dialog ids must differ because those callbacks switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Shown while track information is fetched; preparing this dialog is what starts the fetch
     * task in onPrepareDialog.
     */
    private static final int DIALOG_PLEASE_WAIT = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key that differs
     * between the two places restores as null, false or zero.
     */
    private static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TAG_LAST_HTML = "LastBad7Html";
    private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TAG_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TAG_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String TAG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TAG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TAG_STATUS_TEXT = "StatusText";

    /**
     * Holds the ShuffleMode constant name, which getShuffleMode parses back with valueOf, so a
     * stored value stays readable only while that enum constant keeps its name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Holds the RepeatMode constant name, read back by getRepeatMode the same way.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * These serve both as the pendingType code and as the request code given to
     * requestPermissions, so onRequestPermissionsResult can tell which sound was asked for from
     * the request code alone.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Passed to SetRingtoneService as its ringtone type and to getSoundTypeName; the alarm value
     * (4) differs from its request code (3), which is why setSoundWithPermission maps one set onto
     * the other instead of passing the code through.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Aliases for the repeat submenu item ids, used by onPrepareOptionsMenu to check the entry for
     * the stored mode.
     */
    private static final int REPEAT_MODE_OFF = R.id.repeat_mode_off;
    private static final int REPEAT_MODE_ALL = R.id.repeat_mode_all;
    private static final int REPEAT_MODE_SINGLE = R.id.repeat_mode_single;

    /**
     * Aliases for the shuffle submenu item ids, used the same way.
     */
    private static final int SHUFFLE_MODE_OFF = R.id.shuffle_mode_off;
    private static final int SHUFFLE_MODE_ON = R.id.shuffle_mode_on;

    /**
     * Track-info dialog state: filled by fillTrackInfo, shown by onPrepareDialog and saved in the
     * instance bundle, so a dialog open during recreation shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle; kept apart from the view so it survives recreation and so
     * other code can compare it with the no_track placeholder.
     */
    private String statusText;

    /**
     * Track whose information is being fetched; non-null from the info menu choice until
     * showTrackInfo or a cancel clears it, and saved as a parcelable so onCreate can tell that the
     * please-wait dialog was pending.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the please-wait dialog's cancel listener and onDestroy can cancel
     * it.
     */
    BaseLoadTask pendingTask;
    /**
     * URL compared by hasNewHtml to decide whether a live stream's metadata must be fetched;
     * volatile, so a write on one thread is visible to reads on another.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays need expanding by the playlist manager; decides whether
     * onCreate loads through the manager or builds the list directly, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both the playlist and the service exist; consumed by the
     * connection callback or by refreshAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change, and cleared again in
     * onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressPending;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi cacheObserver;
    /**
     * Cache status task; onStop cancels it when one is set.
     */
    private PlaylistCacheTask refreshTask;
    /**
     * Inflated by onCreateDialog and reused by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the track-info dialog should be on screen; cleared by the dialog's OK button and
     * its cancel listener.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list; it may be replaced by the service's own instance when both are
     * the same playlist, so index changes made by the service show in the rows.
     */
    private Playlist playlist;
    /**
     * Sound type and row waiting for a permission answer, -1 when nothing is pending; they carry
     * the request across the settings screen and the permission dialog, whose answers arrive in
     * separate callbacks.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Taken from the binder in the connection callback and null until then; cleared in onDestroy,
     * so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToastMessage, so quick mode changes replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Default tints until applyToolbarTint replaces them from the toolbar theme or the toolbar
     * swatch.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /** The cache service is bound. */
    private boolean cacheBound;

    /** Current TextView for time. */
    private TextView currentTimeView;

    /** Current TextView for song title. */
    private TextView titleView;

    /** The audio service is bound. */
    private boolean audioBound = false;

    /** Service connection request is pending. */
    private boolean bindRequested = false;

    /** SeekBar showing the progress of the current track. */
    private SeekBar seekBar;

    /** TextView for total time. */
    private TextView totalTimeView;
    /**
     * Switches for the context and options menu entries; onContextItemSelected checks them again
     * before acting on a choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotationValue = -1;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Row to start once the playlist and service are ready, read from the launch intent's
     * AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection callback that captures the service, refreshes the controls, reconciles the
     * service playlist with the local one and then applies any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder binder) {
            // The binder wraps a reference to the service; get() may yield null, which the checks
            // below handle by skipping the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            // Update play/pause button
            updateSeekBar();

            // Restarts the blink when the service is already paused on this playlist, so a pause
            // that happened before binding still shows.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Blink the time while playback is paused
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // The service keeps its own playlist: it receives ours only when it has none, ours is
            // swapped for its instance when both are the same playlist, and a different playlist
            // in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Set playlist on audio service if it is empty
                    audioService.setPlaylist(playlist);
                    // startIndex 0 with autoStart off hands over the list without starting
                    // playback.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Use the service's instance when it holds the same playlist
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Sharing one instance means the current index and playback state the
                        // service updates are what the adapter draws.
                        playlist = audioPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // Apply autoplay track, if any
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack wins over autoPlayPending; both are cleared here so a later
                    // refreshAdapter does not start the track a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences, which hold the last mode chosen even before
            // either playlist existed.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Once bound, the cache service is pointed at its current data file and loads this
            // activity's own cache file.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.load("Audio469243_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the observer reference together with the bound flag.
            cacheObserver = null;
        }
    };

    /**
     * Builds the share text for an item: title, then album, artist and year in parentheses joined
     * by commas, then the URL for remote items, all passed as the argument of the listening_to
     * string. With title "Song", album "A", no artist and year "1999" the argument is "Song (A,
     * 1999)", and a remote item adds a space and its URL. An item without a title falls back to
     * its URL alone; a null item gives the format with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            // Use the title if non-empty
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present are added: album alone gives "(A)", artist and year alone
                // give "(B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    // Append information in parentheses
                    title += " (";
                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // For streams, append the location
                if (item.isRemote()) {
                    // The title is non-empty here, so this check passes and a space separates the
                    // title from the URL.
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                text = title;
            } else {
                // Fall back to the location
                String path = item.url;
                if (path != null && path.length() > 0) {
                    text = item.url;
                }
            }
        }

        // Even an item without title or URL yields the listening_to sentence, with an empty
        // argument.
        text = getString(R.string.listening_to, text);

        return text;
    }

    // Handle ringtone, notification sound and alarm sounds
    private void setSoundWithPermission(int type, int track) {
        // Second permission step for setting a sound: the caller has already confirmed settings
        // write access, and this checks external storage write access. The type and row are stored
        // before any dialog appears, because the storage answer comes back later through
        // onRequestPermissionsResult, which reads pendingTrack.
        pendingType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Set the ringtone, notification sound or alarm
            switch (type) {
                // Each request code maps to the ringtone type the service expects, for example
                // PERMISSION_REQUEST_SET_ALARM (3) to RINGTONE_TYPE_ALARM (4).
                case PERMISSION_REQUEST_SET_RINGTONE:
                    startSetSoundService(track, RINGTONE_TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    startSetSoundService(track, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM:
                    startSetSoundService(track, RINGTONE_TYPE_ALARM);
                    break;
            }

            // The request has been served, so nothing stays pending.
            pendingType = -1;
            pendingTrack = -1;
        } else {
            // When the platform asks for a rationale the request only goes out after the user
            // presses OK in the confirm dialog; otherwise it is sent at once with the type as
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show rationale explaining why permission is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // On OK the request is sent with pendingType as its request
                                    // code, which onRequestPermissionsResult switches on.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User accepted, request the permission
                                        ActivityCompat.requestPermissions(Audio469243.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    // Any answer other than OK drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User declined, clear the pending setting
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User canceled, clear the pending setting
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis is forwarded as the allowed
     * age of the saved data: one day (86400000 ms) from onRestart and from onCreate in the usual
     * case.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Ask the playlist manager service to load the saved playlist
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.action.LOAD",
                null, this, Audio469243_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469243_playlist.json");
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Turns an info result into dialog text. With no result, or the empty result, the title is the
     * item title and the metadata block is empty. Otherwise a non-empty stream title is appended
     * after a blank line, so "Radio" and "Song X" become "Radio", an empty line, "Song X", and the
     * metadata block lists online state, current and unique listeners, peak, maximum and bitrate,
     * one per line. Artist, album and year are reset to empty, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, ResolvedTrack result) {
        if (result == null || result == ResolvedTrack.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String LINE_SEPARATOR = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title
                    + LINE_SEPARATOR + LINE_SEPARATOR + result.getStreamTitle()
                    : item.title;

            trackInfoShoutcast = getString(result.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + LINE_SEPARATOR + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + LINE_SEPARATOR + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + LINE_SEPARATOR + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + LINE_SEPARATOR + getString(R.string.metadata_bitrate,
                    result.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the result of an info request. The dialog work is posted to the handler so it runs on
     * the main thread whichever thread calls this. Clearing pendingTask and pendingItem first
     * marks the request finished, so a later cancel of the please-wait dialog has nothing to
     * cancel.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack result) {
        pendingTask = null;
        pendingItem = null;

        // Show track information
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    // The please-wait dialog is removed, not just dismissed, so the next
                    // showDialog builds it afresh and onPrepareDialog starts a new task.
                    removeDialog(DIALOG_PLEASE_WAIT);
                    fillTrackInfo(item, result);
                    // A freshly shown dialog starts at the top; a saved offset only applies when
                    // the dialog is re-shown after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: shuffle on keeps the current drawable with the active tint, while
     * sequential or any other value resets the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            int alpha;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    alpha = inactiveTint;
                    break;

                case SHUFFLE:
                    alpha = activeTint;
                    break;

                default:
                    // Default to sequential mode
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    alpha = inactiveTint;
                    v.setColorFilter(alpha, PorterDuff.Mode.SRC_IN);
                    return;
            }

            v.setColorFilter(alpha, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist and to the stored
     * preference, then optionally shows a toast. Turning shuffle on reshuffles the local list at
     * once; the service's list is reshuffled only when it does not already hold the same tracks as
     * the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Local playlist may be different than the one currently loaded in the audio service
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            // Shuffle the audio playlist, unless it is an exact match to the local playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist to compare against, the service list is always
                // reshuffled.
                if (playlist != null ? !audioPlaylist.hasSameTracks(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Save shuffle mode for next run
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes the preference before returning, so the next getShuffleMode call
                // reads the new value.
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent; the shuffle button passes a message.
        if (message != null && message.length() > 0) {
            showToastMessage(message);
        }
    }

    /**
     * Chooses drawable and tint for the repeat button: ONE_TRACK gets the repeat-one drawable and
     * ALL_TRACKS the plain repeat drawable, both with the active tint, while OFF and any other
     * value get the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_one_black_24dp));
                    v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service, the local playlist, the button and the stored
     * preference, in the same sequence as setShuffleMode but without any reshuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Save repeat mode for next run
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToastMessage(message);
        }
    }

    // Show confirm dialog
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument; the
        // cancel listener covers dismissal without a button, such as the back key.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows play or pause, not both: the pause button appears only when the caller says the
     * service is playing and the service holds this playlist, so playback of another playlist
     * leaves the play button showing.
     */
    private void updatePlayControls(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            // Looked up once and cached; either button may be missing from the layout, hence the
            // null checks.
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show pause button if playing and hide otherwise
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Final step of setting a sound: checks that external storage is mounted, that a playlist
     * exists and the row is valid, that the track is not a live stream, and that a ringtone is
     * only set on a device with telephony, showing a toast for each failure. On success it hands
     * the item, the playlist folder and the type to SetRingtoneService; SetRingtoneReceiver is
     * registered for that service's result broadcasts.
     */
    private void startSetSoundService(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            Playlist displayedPlaylist = playlist;
            if (displayedPlaylist != null) {
                if (displayedPlaylist.isValidIndex(position)) {
                    item = displayedPlaylist.getItem(position);
                }
            } else {
                Toast.makeText(Audio469243.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                // Live streams are refused with a toast that names the sound type through
                // getSoundTypeName.
                if (item.source.isLive()) {
                    Toast.makeText(Audio469243.this,
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(Audio469243.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Use an Intent Service to set the ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_FOLDER", displayedPlaylist.folder);
                intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(Audio469243.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));

            Toast.makeText(Audio469243.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the cache service is bound, the key is non-empty and the file at the cache
     * service's path for that key exists on disk.
     */
    private boolean isFileCached(String uri) {
        return cacheService != null
                && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts a row on the service: the local playlist's current index moves to the row, the
     * service receives the local playlist, and a play intent carries the row as TRACK_INDEX.
     * titleView is then cleared so updateSeekBar fetches the service's current title instead of
     * keeping the old one.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get local playlist item to start
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or item nothing is sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear any cached values
            titleView = null;

            // Without a binding the same intent is also used to bind, and the connection callback
            // refreshes the controls; when bound, updateSeekBar does it here.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update play/pause button and seek control
            updateSeekBar();
        }
    }

    /**
     * Row tap: negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row
     * starts playing.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return; // Invalid item
        }

        playTrack(position);

        String eventName = getEventName();
        String eventCategory = getActivityTitleForAnalytics();
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RINGTONE_TYPE value to its localized name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Builds the row menu. Each entry carries the row position as its item id, which
     * onContextItemSelected reads back. Rows outside the playlist get no entries, and the ringtone
     * entry needs telephony as well as its switch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        Playlist displayedPlaylist = playlist;

        // Only build the menu for valid list rows
        if (displayedPlaylist != null && displayedPlaylist.isValidIndex(position)) {
            AudioItem item = displayedPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
       // The analytics title comes from the same string resource as the toolbar title set in
       // onCreate.
       return getString(R.string.Audio469243_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettings. If access is
     * now granted and a request is pending, the flow continues with the storage permission step;
     * if not, the pending request is dropped. Other request codes go only to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                // Permission denied, clear the settings
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control and indicator buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // The service always receives the local playlist before play, so Play starts this list
            // even if the service held another; the index is the local current index, or 0 without
            // a playlist.
            if (audioService != null) {
                // Always set the playlist on the service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                startService(audioIntent);

                String eventName = getEventName();
                String eventCategory = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            final AudioService service = audioService;
            if (service != null) {
                // Issue a pause command
                Intent audioIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop the service
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // Let the service go back if it plays this playlist, else move the local selection
            if (isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else {
                // When the service plays something else, only the local selection moves and the
                // adapter redraws to show it.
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
            // Let the service advance if it plays this playlist, else move the local selection
            if (isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL switches to SHUFFLE, and SHUFFLE or any other value
            // switches to SEQUENTIAL, each with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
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
     * Handles a row menu choice; the item id holds the row position set in onCreateContextMenu.
     * Cases that act return true at once, cases whose checks fail break and still return true at
     * the end, and unknown groups or id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_INFO:
                // Only pendingItem is set here; showing the dialog calls onPrepareDialog, which
                // starts the info task for pendingItem.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Get track information
                        boolean live = audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PLEASE_WAIT);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Settings write access is the first of two permission steps: if granted, the
                    // storage step follows at once; if not, requestWriteSettings asks the user and
                    // onActivityResult resumes.
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // An empty text falls back to the app name in the same listening_to
                            // format.
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(Audio469243.this, appLabelResId);
                                text = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio469243.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it afterwards. The play intent is
            // wrapped in a PendingIntent handed to the cache service, and it carries a second
            // PendingIntent that loads this playlist's JSON file through the playlist manager.
            case CONTEXT_MENU_GROUP_CACHE_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntents with equal intents and equal request codes are the same
                        // one and their extras do not tell them apart.
                        int requestCode = IdGenerator.next();
                        Playlist displayedPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that starts playback once the download is done
                        Intent playIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                        if (displayedPlaylist != null) {
                            playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_ID", displayedPlaylist.id);
                        }
                        playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio469243_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio469243_PlaylistManager.createLoadIntent(this,
                                "Audio469243_playlist.json");
                        playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same URI and
                            // play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String eventCategory = getActivityTitleForAnalytics();
                            return true;
                        }

                        // getService returned null, so nothing was started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CACHE_PLAY_NOW:
            // Play now and play next both simply start the row.
            case CONTEXT_MENU_GROUP_CACHE_PLAY_NEXT: {
                playTrack(position);

                String eventName = getEventName();
                String eventCategory = getActivityTitleForAnalytics();
                return true;
            }

            // Resets a track to its beginning: when the service holds this playlist and the row is
            // playable, the service seeks to 0 and the cached progress is cleared; otherwise only
            // the cached progress is cleared, and only if the cache service is bound.
            case CONTEXT_MENU_GROUP_CACHE_PLAY_AGAIN:
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        // Same playlist, seek to start position
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Pause and stop act only when the service holds this playlist and the row is
            // playable, and then address the service as a whole, not the row.
            case CONTEXT_MENU_GROUP_PAUSE:
                // Issue pause command if this track is playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                // Stop playback if this track is playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;

            // Queues a download without autoplay, directly when the cache service is bound or by
            // starting it with a DOWNLOAD intent.
            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        } else {
                            // Start the audio cache service to begin the download
                            Intent audioIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", audioItem.url);
                            audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", false);
                            startService(audioIntent);
                        }

                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent path here.
            case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // Deletion mirrors download: a direct call when bound, a DELETE intent otherwise.
            case CONTEXT_MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.url);
                        } else {
                            // Start the audio cache service to delete the file
                            Intent audioIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", audioItem.url);
                            startService(audioIntent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Known groups whose checks failed still report the choice as handled.
        return true;
    }

    /**
     * Sets up the screen and starts loading the playlist. Views are inflated and wired first,
     * saved dialog and status state is restored next, then the launch intent's autoplay row is
     * read, and finally the playlist is built or requested. This order matters because the load's
     * age argument depends on the restored dialog state and refreshAdapter needs the recycler
     * view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469243_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view's own id in place instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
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

        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Initialize shuffle and repeat controls
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set the audio playlist
        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not change with the adapter contents, so RecyclerView can skip
        // resizing itself when items change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appLabelResId == -1) this.appLabelResId = AppInfo.getLabelResId(this);

        boolean showing = false;

        // Restore track info from the last instance, if present
        if (savedInstanceState != null) {
            showing = savedInstanceState.getBoolean(TAG_SHOWING_TRACK_INFO);
            showingTrackInfo = showing;
            lastHtml = savedInstanceState.getString(TAG_LAST_HTML);
            pendingItem = savedInstanceState.getParcelable(TAG_GETTING_TRACK_INFO);
            // A pending info request counts as showing, so the load below uses a zero max age.
            if (pendingItem != null) {
                showing = true;
            }

            trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TAG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TAG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(TAG_STATUS_TEXT);
            // Puts the saved title back on screen at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(TAG_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(TAG_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(TAG_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack row can start playback from the launch intent; the
        // track-0 request stays off.
        autoPlayPending = false;

        // Unless already loading, load a fresh playlist
        if (!Audio469243_PlaylistManager.isLoading(this)) {
            // Expandable lists are handed to the playlist manager; all others are built here from
            // the resource arrays with the stored modes and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio469243_track_types, R.array.Audio469243_track_files);

            if (playlistExpandable) {
                // Only show the refresh action if the list is expandable
                needRefreshAction = true;

                // A one-day max age (86400000 ms) is used normally; when a track-info dialog is
                // showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showing ? 86400000L : 0L);
            } else {
                // Load predefined playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The key, load mode, modes and playlist id are the same values expandPlaylist
                // gives its builder.
                builder.key = "Audio469243/playlist_897663_532887_469243";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(Audio469243.this,
                        R.array.Audio469243_track_files,
                        R.array.Audio469243_track_titles,
                        R.array.Audio469243_track_descriptions,
                        R.array.Audio469243_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the stored preferences, so a restart keeps the last choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // The playlist manager is servicing a request
            if (savedInstanceState == null) {
                // Set state only on first create, not on rotations
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio469243_track_types, R.array.Audio469243_track_files);
            }

            // An expansion in progress shows the refresh animation; startRefreshProgress defers it
            // through progressPending when the menu item does not exist yet.
            if (Audio469243_PlaylistManager.isExpanding(this)) {
                // Start progress animation on refresh icon
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into the contentAdLayout view; onDelayedAdLoad attaches them again later.
        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // -1 asks applyToolbarTint to derive the tint from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        applyToolbarTint(-1);
    }

    /**
     * Builds the two managed dialogs. The please-wait dialog can be cancelled, which cancels the
     * info task and removes the dialog so a later request builds it afresh; the track-info dialog
     * inflates trackInfoView, which onPrepareDialog fills on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PLEASE_WAIT:
            {    // Display a progress dialog while waiting for asynchronous task
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task runs; after showTrackInfo has cleared pendingTask
                        // a cancel does nothing.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                });

                return dialog;
            }

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag means a later recreation does not treat the
                                // dialog as open.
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

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu, keeps share as an always-visible action when enabled, and keeps
     * the refresh item only when needRefreshAction is set, remembering it for the progress
     * animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            // Save menu item for controlling progress animation
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this menu existed.
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.attach(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info task and drops the service reference; the binding and receivers were
     * released in onStop.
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
     * Handles the options menu. Items handled here return true; for the shuffle items done stays
     * false after the mode is applied, so the base class also sees them, and anything the base
     * class does not take returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean done = true;

        // This item only shows the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                done = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                done = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                done = false;
            }
        } else if (id == R.id.refresh) {
            // Save the state before the list changes
            savePreferences();
            // Call the playlist manager service to expand the playlist
            expandPlaylist();

            String eventName = getEventName();
            String eventCategory = getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            // Share text prefers the service's current track unless its title is the no_track
            // placeholder, and remote items add their URL. Without a service track it uses the
            // local current item through getNowPlayingText, and an empty result falls back to the
            // app name.
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                // Use the title of the current track
                String title = audioService.getCurrentTitle();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                // For streams, append the location
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                String appName = AppInfo.getAppName(Audio469243.this, appLabelResId);
                text = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else if (id == R.id.shuffle_mode_off) {
            // The mode is applied here and the base class may also handle the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            done = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            done = false;
        } else if (id == R.id.stop) {
            // Stop playback
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            done = false;
        }

        // Let the superclass handle anything not processed here
        if (!done) {
            done = super.onOptionsItemSelected(item);
            if (!done) {
                return false; // Menu item has not been processed
            }
        }

        return true; // Menu item has been processed
    }

    /**
     * Saves list position and playback state each time the activity leaves the foreground;
     * configChanging resets here after any retained-instance call.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();

        configChanging = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For track info, each section is visible only
     * when its text is non-empty, and fillTrackInfo leaves artist, album and year empty, so its
     * results show title, stream metadata and description. For please-wait, it starts the task
     * matching the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // After recreation showingTrackInfo and the trackInfo fields come from the saved
            // bundle, so the same text appears again.
            if (showingTrackInfo && trackInfoView != null) {
                // Populate the title
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(text);
                }

                // Populate the artist: if empty, hide artist display
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Populate the album: if empty, hide album display
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Populate the year:  if empty, hide year display
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Populate the metadata: if empty, hide it
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Populate the description: if empty, hide description display
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll to the saved position for the description
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PLEASE_WAIT) {
            // Start the appropriate task for the type of track selected
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch metadata only when their URL differs from lastHtml; otherwise
                // the dialog opens with the empty result, showing only title and description.
                if (item.source.isLive()) {
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;

                        MetadataTask task = new MetadataTask(new Audio469243TrackResultListener(this, item));
                        pendingTask = task;
                        // Dialog will appear when task completes
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    pendingItem = item;

                    InfoCallback streamListener = new Audio469243TrackInfoCallback(this, item);

                    // Assets are opened as a file descriptor through the asset manager, with the
                    // playlist folder prepended when set, so "song.mp3" in folder "music" becomes
                    // "music/song.mp3".
                    if (item.isAsset()) {
                        // Asset item
                        AssetInfoTask task = new AssetInfoTask(streamListener);
                        pendingTask = task;
                        try {
                            String filename = item.url;

                            // Assets are stored in the playlist's folder
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // An asset that cannot be opened still shows its title and description.
                            // This is posted so it runs after the current showDialog call has
                            // finished.
                            e.printStackTrace();
                            // Cancel pending info request, if any
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ResolvedTrack.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset item
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With nothing pending the dialog is removed on a later message-loop pass instead
                // of while it is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat value checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Find the appropriate item
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        SHUFFLE_MODE_OFF : SHUFFLE_MODE_ON);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = REPEAT_MODE_OFF;

                switch (mode) {
                    default:
                    case OFF:
                        id = REPEAT_MODE_OFF;
                        break;

                    case ONE_TRACK:
                        id = REPEAT_MODE_SINGLE;
                        break;

                    case ALL_TRACKS:
                        id = REPEAT_MODE_ALL;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes a storage permission request. The request code tells which sound was asked for, the
     * row comes from pendingTrack, and the pending pair is cleared whatever the answer; a refusal
     * only drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrack, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * After a return from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED expands again, SAVED reloads the file with a one-day max
     * age, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio469243_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload last saved playlist with a maximum age of one day
                loadPlaylist(86400000L);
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
        // Marks that the activity is being kept across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and status state for onCreate. The scroll offset is read from the live dialog
     * only while it is showing; otherwise it is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(TAG_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(TAG_LAST_HTML, lastHtml);
        savedInstanceState.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TAG_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TAG_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TAG_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TAG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TAG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(TAG_START_PROGRESS_WHEN_READY, progressPending);
        savedInstanceState.putBoolean(TAG_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(TAG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(TAG_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service and registers the three local receivers, then refreshes the
     * controls. bindRequested blocks a second bind while the first is still connecting, and each
     * receiver is created only when absent, so a repeated onStart does not register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service if we aren't connected to it
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            // This intent is only used to bind; bindService does not deliver its action to
            // onStartCommand.
            Intent audioIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive Broadcast Messages
        if (audioServiceReceiver == null) {
            // Playback broadcasts, handled by AudioServiceReceiver.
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

        if (setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results, handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update play/pause button
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds the service, unregisters the receivers and drops cached views, so none of them
     * updates a stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the list if it is expandable and it isn't being saved
        if (playlistExpandable && !Audio469243_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbind the audio service
        if (audioBound || bindRequested) {
            // Unbinding also covers a bind still connecting, since bindService was called in both
            // cases.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers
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

        // Release view references
        titleView = null;
        // Dropped views are looked up again by their setters and by updateSeekBar after the next
        // start; a null seekBar also stops progressUpdater from rescheduling.
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A colour of -1 leaves the music controls' background as it is, but the tint is still
     * reapplied from the swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarSwatch) {
        if (color != -1) {
            toolbarColor = color;

            // Set the music controls background to the toolbar color
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(toolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tints the music controls. A tint of -1 derives the active tint from the toolbar theme's
     * primary colour, and any other value is used directly. The inactive tint is the theme's
     * secondary colour for that active tint, or equals the active tint when the theme attribute
     * does not resolve; shuffle and repeat start inactive until their icon updaters run.
     */
    private void applyToolbarTint(int tint) {
        if (tint == -1) {
            // Derive the tint from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = tint;
        }

        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        // Set play button tint
        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Set pause button tint
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Set track title and current time text tint
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        // Set Previous and Next tint
        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Set Shuffle and Repeat tint
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        // Set total time tint
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Named preferences file for shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        String prefsKey = "com.dev.app.nawal.zoghbi.AudioActivity";

        return getSharedPreferences(prefsKey, MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a name that matches no constant, and the playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Get last selected repeat mode from settings
            String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Get last selected shuffle mode from settings
            String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // No stored preference, playlist, or audio service, use sequential mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the local
     * playlist's playback state name and current index; refreshAdapter scrolls back to the stored
     * row.
     */
    private void savePreferences() {
        // Save list index and current track
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Save state as a string rather than an ordinal
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Prepares a newly loaded playlist before handing it to the service. When the service's list
     * is not equal to the activity's playlist field but is the same playlist as the new one, the
     * service's current track is carried over: a track at index 4 of the old list that now sits at
     * index 2 makes 2 the current index. The service's playback state is then copied and the new
     * list set on the service; a service holding a different playlist is left alone.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // Carry the service's current track over to the newly loaded playlist
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only when it still points at the item the
                    // service is playing; otherwise the item is looked up in the new list by
                    // identity and then by URL.
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Get the currently playing track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to find the track in the new playlist
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Fall back to comparing the location
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A track not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copy the playback state from the audio service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one toast so the newest message replaces the previous one; null or empty messages
     * show nothing.
     */
    private void showToastMessage(String message) {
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

    /** Updates the seek bar and current time every second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the time text then shows 0:00.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Restart counter while still playing
                    if (audioService.isPlaying()) {
                        // Rescheduling only while playing ends the loop on pause or stop;
                        // updateSeekBar starts it again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looked up on first use and then cached.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * First permission step for setting a sound: stores the request, explains why settings access
     * is needed, and on OK opens the system screen that grants write-settings access to this
     * package. onActivityResult then continues under REQUEST_CODE_WRITE_SETTINGS; any other answer
     * drops the request.
     */
    private void requestWriteSettings(int pendingType, int pendingTrack) {
        this.pendingType = pendingType;
        this.pendingTrack = pendingTrack;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // User accepted, open the system settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI in the data field opens the settings screen for
                                // this app.
                                intent.setData(Uri.parse("package:com.dev.app.nawal.zoghbi"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declined, clear the pending setting
                                Audio469243.this.pendingType = -1;
                                Audio469243.this.pendingTrack = -1;
                                break;

                            default:
                                Audio469243.this.pendingType = -1;
                                Audio469243.this.pendingTrack = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User canceled, clear the pending setting
                        Audio469243.this.pendingType = -1;
                        Audio469243.this.pendingTrack = -1;
                    }
                });
    }

    /**
     * Write-settings access is a runtime check from API 23 on; earlier versions grant it through
     * the manifest, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasPermission = Settings.System.canWrite(this);
        else
            hasPermission = true;

        return hasPermission;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result. A builder with the current modes is stored as the manager's current playlist first,
     * the resource array ids and file name travel as extras, and the refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Call the playlist manager service to expand the playlist
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio469243_PlaylistManager.class);

        // Expand the playlist using the latest shuffle and repeat mode
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio469243/playlist_897663_532887_469243";

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio469243_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469243_track_files);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469243_track_titles);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469243_track_descriptions);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469243_track_types);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469243_playlist.json");

        // Save the expanded playlist
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start animation on the refresh menu action
        startRefreshProgress();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row and applies pending autoplay.
     * Autoplay starts only when the service is stopped, or paused on another playlist:
     * autoPlayTrack 3 with a stopped service plays row 3, while a service paused on this playlist
     * keeps its state. Both requests are cleared after one attempt, but only once playlist and
     * service exist, so an early call leaves them for the connection callback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Associate adapter with view
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, click listener and context menu listener, with this
            // activity's own row layout.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio469243));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the requested item, if any
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Prevent auto-play on subsequent resumes
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Prevent auto-play on subsequent resumes
            autoPlayPending = false;
        }
    }

    /**
     * Hands the current playlist to the manager through its static holder, then starts an
     * asynchronous SAVE to the JSON file; the answer comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        // Send an async save intent
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.action.SAVE", null,
                this, Audio469243_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469243_playlist.json");

        Audio469243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Collapses the refresh action view and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Resets the bar and time text to zero, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar, time, title and play/pause buttons from the service. Everything is
     * enabled only while the service holds this playlist: the duration becomes the bar maximum,
     * position and total are formatted, and progressUpdater starts a one-second loop while
     * playing. Otherwise the bar is disabled and zeroed, the title shows the no_track placeholder,
     * blinking stops and the rows redraw.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the shown one only when no title view is cached or
                // the current text is missing or the placeholder, so a custom status or error text
                // stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 shows as 0:00.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Start timer to update progress if audio is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Seek when the user drags the seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // A new listener is set on each refresh; a drag seeks only while the service
                    // holds this playlist, though the time text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update the play controls based on the current playback state
            updatePlayControls(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * statusText is set before the view lookup, so it is saved even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * marks a device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * True for a non-null path that differs from lastHtml; while lastHtml is null every non-null
     * path counts as new.
     */
    private boolean hasNewHtml(String path) {
        return path != null && !path.equals(lastHtml);
    }

    /**
     * True when the service's playlist is the same playlist as the local one, whatever the
     * playback state; false without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(servicePlaylist);
        }

        return playing;
    }

    /**
     * Also makes the time visible again, since a blink may have stopped in its hidden phase; does
     * nothing until currentTimeView has been looked up.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the current time between visible and invisible; the blinker
                    // is started on pause and stopped by stopBlinking.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible
                                ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Expands the refresh action view to show progress; without a menu item yet, progressPending
     * keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressPending = refreshMenuItem == null;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /** Broadcast listener for PlaylistManager events. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with
            // the stored modes, sync it with the service and redraw; loading also saves the list,
            // and expanding stops the refresh animation. PLAYLIST_NOT_LOADED turns into an
            // expansion, and ERROR parses the status name from its extra.
            String action = intent.getAction();
            if ("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // True if the audio service has no playlist or plays the local one
                boolean samePlaylist = false;

                // Computed before the local playlist is replaced, so it compares the service with
                // the old list.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio469243_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // Set playlist directly on audio service
                    if (samePlaylist) {
                        // Only reached with a service, since samePlaylist starts false and is set
                        // only when audioService is non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blink restarts when the service is already paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                boolean samePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                // Keep repeat and shuffle modes from previous playlist
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio469243_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Set playlist directly on audio service
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop animation on the refresh menu action
                stopRefreshProgress();
            } else if ("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        default:
                            break;

                        // ERROR_EXPANDING stops the animation and falls through to the shared
                        // break; loading and saving errors change nothing here.
                        case ERROR_EXPANDING:
                            // Stop animation on the refresh menu action
                            stopRefreshProgress();

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the playlist's cache entries with the cache settings and the
     * playback state, returning true when any entry changed so onPostExecute redraws the rows.
     * owner must be set before execute, since doInBackground dereferences it. A cancel stops the
     * row loop at the next index and skips the redraw.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio469243 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean isChanged = false;

            // Check if there is a playlist and a cache
            if (currentPlaylist != null && owner.cacheService != null) {
                // Read once per pass; both decide what happens to downloaded and queued entries.
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // With the service on another playlist AudioItem.empty() is compared instead,
                    // so no row matches as current.
                    AudioItem currentPlaying = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrent = item.isSameTrack(currentPlaying);

                            // Update cache status for key (URI) if it is tracked
                            if (owner.cacheService.isTracked(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);

                                // A flagged entry stays flagged only when keeping downloads is on
                                // and its file is still on disk.
                                if (cacheItem.flagged) {
                                    // Unflag unless the file is kept and still present
                                    boolean keepFlaggedFile = keepDownloaded
                                            && owner.isFileCached(cacheItem.filePath);

                                    if (!keepFlaggedFile) {
                                        owner.cacheService.setFlag(key, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded entries are flagged when kept and present, or
                                    // reset to NONE otherwise; either way the row counts as
                                    // changed.
                                    boolean flagDownload = keepDownloaded
                                            && owner.isFileCached(cacheItem.filePath);

                                    if (flagDownload) {
                                        // File is present, so flag it to prevent deletion
                                        owner.cacheService.setFlag(key, true);
                                    } else {
                                        // Remove status if file is not present
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    isChanged = true;
                                }

                                // Queued downloads are retried only with auto download on and only
                                // for cacheable, non-live items, without setting isChanged; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // item on this playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                // Retry queued downloads, if auto download is enabled
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // This track is no longer being played
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }

                            // Update the status for the track being played
                            if (samePlaylist && isCurrent) {
                                // The current row becomes STREAMING or PLAYING while playing and
                                // PAUSED while paused; any other state leaves it as it is.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    isChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService
                                            .setStatus(key, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and downloaded-state upkeep runs, with the
                    // same rules as above.
                    int size = owner.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item != null) {
                            String key = item.url;

                            // Update cache status for key (URI) if it is tracked
                            if (owner.cacheService.isTracked(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);

                                if (cacheItem.flagged) {
                                    boolean keepFlaggedFile = keepDownloaded
                                            && owner.isFileCached(cacheItem.filePath);

                                    if (keepFlaggedFile) {
                                        continue;
                                    }

                                    owner.cacheService.setFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean flagDownload = keepDownloaded
                                            && owner.isFileCached(cacheItem.filePath);

                                    if (flagDownload) {
                                        owner.cacheService.setFlag(key, true);
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Any tracked entry that reaches this line counts as changed; kept
                                // flagged files and non-downloaded entries skip it through
                                // continue.
                                isChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // Boxed so the untyped onPostExecute can unbox it.
            return new Boolean(isChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Result is true if anything has changed
            boolean isChanged = ((Boolean) result).booleanValue();

            // A cancelled pass or a missing recycler view skips the redraw.
            if (!isCancelled() && isChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    // Update the adapter in case download status changed
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls, but only while the service holds this
     * playlist, so playback of another playlist leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore updates for other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.STATE");
                intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Paused shows the play button and blinks the time.
                    case Paused: {
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    // Playing runs a full updateSeekBar, which restarts the one-second progress
                    // loop.
                    case Playing: {
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }

                    // Preparing shows the new title and the pause button and zeroes the bar and
                    // time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayControls(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped zeroes the controls and blanks a custom title, leaving the
                    // placeholder in place.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayControls(false);
                        stopBlinking();
                        // Clear the title unless the default text is showing
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Update list item icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws the rows so their icons follow it.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder; a text arriving while the service
                // is stopped is blanked, unless the current title is missing or already the
                // placeholder.
                if (title != null && title.length() != 0) {
                    // Keep the title cleared while the service is stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.dev.app.nawal.zoghbi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.nawal.zoghbi.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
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
}
