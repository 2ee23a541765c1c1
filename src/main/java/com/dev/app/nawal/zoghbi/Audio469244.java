/*
 * Runs an Android audio-player screen. It shows a playlist in a RecyclerView, binds to
 * AudioService for playback, and keeps the transport buttons, seek bar, times and title in step
 * with local broadcasts from that service. The playlist is either requested from
 * Audio469244_PlaylistManager (load or expand, answered through PlaylistManagerReceiver) or built
 * directly from resource arrays. Button clicks and context-menu choices become service intents or
 * AudioCacheService calls. Setting a track as a system sound goes through WRITE_SETTINGS and
 * storage permission steps, with pendingRequestCode and pendingTrackIndex carrying the choice
 * across the asynchronous answers. onStart binds the service and registers the receivers and
 * onStop undoes both, while shuffle and repeat modes persist in SharedPreferences.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back with a track index.
 */
public class Audio469244
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

	/**
	 * Obtained in onCreate; all three receivers register through it in onStart and unregister in
	 * onStop, so they only hear broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	private static boolean debugEnabled  = true;
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Cancelled and cleared in onStop so a background sync cannot post results into a stopped
     * screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * The refresh menu item, or null when the menu has not been built or refresh is disabled;
     * startRefreshSpin and stopRefreshSpin act on it only when it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * True only when a spin was requested while refreshItem was still null; onCreateOptionsMenu
     * starts the deferred spin, and the flag is kept across rotation through the saved Bundle.
     */
    private boolean refreshSpinning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set from playlist
     * expandability in onCreate and restored from saved state.
     */
    private boolean refreshEnabled;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, after which the two share current index and playback
     * state.
     */
    private Playlist playlist;
    private int toolbarSwatch;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Start value for the control tint; applyToolbarColors overwrites it, and it survives only
     * when the toolbar theme attribute cannot be resolved.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean playlistExpandable;
    /**
     * When true and no explicit track was requested, the first track is played as soon as both the
     * playlist and the service are available, in onServiceConnected or refreshList, and the flag
     * is then cleared.
     */
    private boolean autoPlayPending;
    private boolean resumed;
    /**
     * The item whose info the progress dialog is fetching; saved in onSaveInstanceState so
     * onCreate can reopen the dialog after a configuration change.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog should be visible; onPrepareDialog fills the dialog only
     * when this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean trackInfoShowing;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    BaseLoadTask pendingTask;
    /**
     * Declared volatile so a value written on a background thread is seen by the UI thread.
     * isDifferentFromLast compares an item URL against it, and it is carried across rotation in
     * the saved Bundle.
     */
    volatile String lastBadHtml;
    private Toast toast = null;
    /**
     * The last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * -1 means not set yet; onCreate replaces it with AppInfo.getLabelResId.
     */
    int appLabelResId = -1;
    private View trackInfoView;
    /**
     * Read from PodcastPreferences in onStart; the intents built here pass a literal 0 as the
     * player type rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The file name that the playlist manager loads from, saves to and expands into; loadPlaylist,
     * savePlaylist, expandPlaylist and the download intent all pass the same name.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio469244_playlist.json";
    /**
     * The cache file that AudioCacheService is told to use once connected, before the asset cache
     * is loaded into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String ASSET_CACHE_FILENAME = "Audio469244_cache.dat";
    /**
     * Used as the expander key so that playlists built in onCreate and in expandPlaylist share one
     * identity.
     */
    private static final String PLAYLIST_ID = "Audio469244/playlist_897663_532887_469244";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed as the maximum age to loadPlaylist, except when
     * onCreate restores a dialog or pending fetch, where 0 is passed instead.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hrs

    /**
     * Every prefixed extra and action below begins with this package string, and AudioService and
     * the other services read the same names, so both sides must change together.
     */
    private static final String PREFIX = "com.dev.app.nawal.zoghbi.";

    private static final String TITLE_EXTRA = PREFIX + "extra.TITLE";
	private static final String AUTOPLAY_EXTRA = PREFIX + "extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String FROM_URI_EXTRA = PREFIX + "extra.FROM_URI";
    private static final String TRACK_INDEX_EXTRA = PREFIX + "extra.TRACK_INDEX";
    /**
     * These two extras carry no prefix, unlike the others, and are read as given from the
     * launching intent in onCreate.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
	private static final String PLAYER_TYPE_EXTRA = PREFIX + "extra.PLAYER_TYPE";
    private static final String PLAYLIST_ID_EXTRA = PREFIX + "extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_PREFIX_EXTRA = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String PLAYLIST_LOAD_INTENT_EXTRA = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Keys for the saved-instance Bundle, written in onSaveInstanceState and read back in
	 * onCreate; renaming one silently drops that value after a rotation.
	 */
	private static final String TRACK_INFO_SHOWING_STATE = "ShowingTrackInfo";
	private static final String BAD_HTML_STATE = "LastBad7Html";
	private static final String GETTING_TRACK_ITEM_STATE = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
	private static final String REFRESH_SPINNING_STATE = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_STATE = "StatusText";

    /**
     * Actions the set-ringtone service broadcasts; onStart registers SetRingtoneReceiver for both.
     */
    private static final String RINGTONE_SET_BROADCAST = PREFIX + "SetRingtoneService.RINGTONE_SET";
    private static final String ERROR_BROADCAST = PREFIX + "SetRingtoneService.ERROR";
	private static final String RINGTONE_TYPE_EXTRA = PREFIX + "SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Defaults for the context-menu choices; onCreateContextMenu adds an entry only when its show
	 * flag is set, and onContextItemSelected checks the same flag again.
	 */
	private static final boolean     DEFAULT_SHOW_RINGTONE = true;
	private static final boolean     DEFAULT_SHOW_NOTIFICATION_SOUND = true;
	private static final boolean     DEFAULT_SHOW_ALARM_SOUND = true;
	private static final boolean     DEFAULT_SHOW_SHARE = true;

    private boolean                  showRingtoneMenu = DEFAULT_SHOW_RINGTONE;
    private boolean                  showNotificationMenu = DEFAULT_SHOW_NOTIFICATION_SOUND;
    private boolean                  showAlarmMenu = DEFAULT_SHOW_ALARM_SOUND;
    private boolean                  showShareMenu = DEFAULT_SHOW_SHARE;
    private boolean                  showShareAction = true;

    /**
     * Codes 1 to 3 each map to one RingtoneManager type in both onRequestPermissionsResult and
     * setSoundWithPermission. Code 50 is used only for the system write-settings screen, so it
     * must differ from the other three.
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_SOUND_PERMISSION = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Toggled on every run of the blinker runnable so the current-time text alternates between
     * visible and invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that builds the activity, so runnables posted from the dialog and
     * info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set to the display rotation at the end of onCreate; -1 means it has not been read.
     */
    private int lastRotation = -1;

    /**
     * Ids for the managed dialogs; showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * all key on them.
     */
    private static final int   TRACK_INFO_DIALOG = 2;
    private static final int   PROGRESS_DIALOG = 3;

    /**
     * The track index from the AutoPlayTrack extra, or -1. It is consumed exactly once, by
     * onServiceConnected or refreshList, whichever first finds both playlist and service, and then
     * reset to -1.
     */
    private int                       autoPlayTrack = -1;

    /**
     * Assumed non-null after onCreate; several methods call getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means nothing is pending. pendingTrackIndex holds a track index, not a RingtoneManager
     * type.
     */
    private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onCreate restores them, and
	 * onPrepareDialog copies them into the views; trackInfoScrollY is the description scroll
	 * offset restored after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    /**
     * Set from the binder in onServiceConnected; the field keeps its last value after a disconnect
     * and is nulled only in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheApi serviceHolder;
    private boolean cacheBound;
	/**
	 * Set when bindService is issued and cleared in onStop. It stops onStart from binding twice
	 * before the connection arrives, and lets onStop unbind a binding that has not connected yet.
	 */
	private boolean bindRequested = false;

    /**
     * Receives the AudioService binding requested in onStart or playTrack, and reconciles the
     * screen and the service's playlist once the service is reachable.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service back through serviceReference; the result can be null,
            // which the later checks on audioService allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Redrawn first, so the seek bar, times and buttons match the service before any
            // autoplay below changes the state.
            refreshPlayerUi();

            // The service is already paused on this playlist, so the time display starts blinking
            // just as it would on a Paused broadcast.
            if (audioService != null && isPlayingCurrent()) {
                AudioService.PlaybackState state =
                    audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // The service has no tracks, so it takes ours without starting playback. When it holds
            // the same playlist, the activity adopts the service's instance so both share one
            // current index and state. When it holds a different playlist, the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =
                    audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Points the adapter at the adopted instance, so list highlighting follows
                        // the index the service moves.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent takes priority over the generic
                // autoplay flag. Both are cleared so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both icons are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // read mostly from SharedPreferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives an AudioCacheService binding. The current cache file is set before the asset cache
     * is loaded, so the load targets that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent(CACHE_FILENAME);
            cacheService.load(ASSET_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Both the flag and serviceHolder are cleared; cacheService itself keeps its last
            // reference.
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Each run shows or hides currentTimeView according to blinkVisible and then flips the flag,
     * producing the paused blink; stopBlink stops it and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visiblity = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visiblity);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and current-time text, then reposts itself
     * after 1000 ms while the service reports playing. It stops when playback stops, when the
     * service is null, or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int currentTime = audioService.getPosition();
            // A position of -1 means the service has none, so the text falls back to 0:00.
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(formatTime(currentTime));
            } else {
                seekBar.setProgress(currentTime);
                setCurrentTime("0:00");
            }

            boolean playing =
                audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

	/**
	 * Returns false for a null URL and for one equal to lastBadHtml. For example, with lastBadHtml
	 * null, any non-null URL is reported as different.
	 */
	private boolean isDifferentFromLast(String html) {
        return html != null && !html.equals(lastBadHtml);
	}

    /**
     * Evaluates to "audio_event"; the callers here discard the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other type; callers pass only those three.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

	/**
	 * Builds a share line from an item. With title "Song", artist "A", no album and year "1999",
	 * the text is "Song (A, 1999)", and a remote item appends a space and its URL. An item without
	 * a title falls back to its URL. The result, even when empty, is passed through the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesised part joins whichever of artist, album and year are non-empty
                // with ", ". With only album "B" and year "2001", the text is "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                description = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }

        // return the description
        return getString(R.string.listening_to, description);
	}

    /**
     * Dispatches on the clicked view id. Play, pause and stop act only with a bound service; prev
     * and next fall back to moving the local playlist when the service is not on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // The service gets the activity's playlist again before the play action, so a play
            // started here always targets this list at its current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(Audio469244.this.playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio469244.this, audioService.getClass());
                int trackIndex =
                    playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
                intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio469244.this, audioService.getClass()));
                return;
            }
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio469244.this, audioService.getClass()));
                return;
            }
        }

        if (id == R.id.prev) {
            // isPlayingCurrent returning true guarantees audioService is non-null, so the service
            // action can be built directly.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPrevAction(), null, Audio469244.this, audioService.getClass()));
            } else {
                // Not playing this list, so only the local cursor moves and the list is redrawn to
                // show the new current row.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, Audio469244.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode stores the choice and shows the
        // given toast text.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, each with
        // its own toast.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
            return;
        }
    }

    /**
     * Menu entries use the group id as the action code and the item id as the track index;
     * onContextItemSelected decodes both, so the group numbers here must match its cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
	            menu.setHeaderTitle(item.title);
	            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report a phone type.
            if (showRingtoneMenu && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * pendingTrackIndex carries the track index saved when the request was made. The grant array
     * can be empty when the request was interrupted, which counts as denied. The pending values
     * are cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                // Only the first result is checked, because each request here asks for the single
                // storage permission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
	    pendingTrackIndex = -1;
    }

	/**
	 * The item id carries the track index. An id of -1 is not a track entry, so it goes straight
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;

        int index = item.getItemId();
		if (index != -1) {
	        switch (item.getGroupId()) {
	            case 1: // Ringtone menu
	                if (showRingtoneMenu) {
		                // On Android M and later the app must first be allowed to modify system
		                // settings. Without that, the choice is parked in the pending fields and
		                // the user is sent to the settings screen; onActivityResult later resumes
		                // it through setSoundWithPermission.
		                if (canWriteSettings()) {
			                setSoundWithPermission(REQUEST_CODE_RINGTONE_PERMISSION, index);
		                } else {
			                requestSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, index);
		                }
	                }
	                break;

		        case 2: // Notification sound
			        if (showNotificationMenu) {
				        if (canWriteSettings()) {
					        setSoundWithPermission(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, index);
				        } else {
					        requestSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, index);
				        }
			        }
		            break;

                case 3: // Alarm sound
	                if (showAlarmMenu) {
		                if (canWriteSettings()) {
			                setSoundWithPermission(REQUEST_CODE_ALARM_SOUND_PERMISSION, index);
		                } else {
			                requestSettingsPermission(REQUEST_CODE_ALARM_SOUND_PERMISSION, index);
		                }

	                }
                    break;

                case 4: // Share
	                if (showShareMenu) {
		                Intent shareIntent = null;
		                if (playlist != null) {
			                AudioItem audioItem = playlist.getItem(index);
			                if (audioItem != null) {
				                String text = describeItem(audioItem);
				                // When describeItem yields empty text, the share text names the
				                // app instead.
				                if (text.length() == 0) {
					                text = getString(R.string.listening_to, AppInfo.getAppName(Audio469244.this, appLabelResId));
				                }
				                shareIntent = new Intent(Intent.ACTION_SEND);
				                shareIntent.setType("text/plain");
				                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			                } else {
				                Toast.makeText(Audio469244.this, R.string.error_could_not_get_selected_item,
					                Toast.LENGTH_LONG).show();
			                }
		                } else {
			                Toast.makeText(Audio469244.this, R.string.error_no_playlist,
				                Toast.LENGTH_LONG).show();
		                }

		                if (shareIntent != null) {
			                startActivity(shareIntent);
			                break;
		                }
	                }

                    break;

	            // Track info is shown in two stages: pendingItem is stored, then the progress
	            // dialog is opened, and onPrepareDialog starts the fetch for pendingItem.
	            case 6: // Track info
		            if (playlist != null) {
			            AudioItem audioItem = playlist.getItem(index);
			            if (audioItem != null) {
				            audioItem.source.isLive();
				            pendingItem = audioItem;
				            showDialog(PROGRESS_DIALOG);
			            }

		            }
		            break;

                // Builds a PLAY intent for this track, wrapped in a PendingIntent that the cache
                // service can fire after downloading. A nested PendingIntent that reloads the
                // playlist from its file is attached. Each PendingIntent uses a fresh IdGenerator
                // request code, so the system does not merge it with an earlier one built from an
                // equal intent.
                case 11: // Download from context menu
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.PLAY",
                                null, this, AudioService.class);
                            serviceIntent.putExtra(TRACK_INDEX_EXTRA, index);
                            serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                            if (playlist != null) {
                                serviceIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            }
                            serviceIntent.putExtra(PLAYLIST_MANAGER_PREFIX_EXTRA,
                                Audio469244_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra(TITLE_EXTRA, title);
                            }
                            String playlistLoadFilename = DEFAULT_PLAYLIST_FILENAME;
                            Intent playlistLoadIntent =
                                Audio469244_PlaylistManager.createLoadIntent(this, playlistLoadFilename);
                            serviceIntent.putExtra(PLAYLIST_LOAD_INTENT_EXTRA,
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // A connected cache service is called directly; otherwise the same
                                // download is requested through a DOWNLOAD intent carrying the
                                // URI, the autoplay flag and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra(FROM_URI_EXTRA, audioItem.url);
                                    cacheServiceIntent.putExtra(AUTOPLAY_EXTRA, true);
                                    cacheServiceIntent.putExtra(AUTOPLAY_INTENT_EXTRA, pendingIntent);
                                    startService(cacheServiceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                int messageId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                // Fetches the file with no playback afterwards, through the connected service or a
                // DOWNLOAD intent with autoplay false. Live and non-cacheable items are skipped.
                case 12: // Get (prefetch) from context menu
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(FROM_URI_EXTRA, audioItem.url);
                                cacheServiceIntent.putExtra(AUTOPLAY_EXTRA, false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }

                    break;

                // Cancelling needs a connected cache service; without one the choice does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
                    }

                    break;

                case 14: // Set selected item from context menu
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track, so pausing from another row has no effect.
                case 16: // Pause playback from context menu
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
	                    boolean canPause = playlist.isCurrentIndex(index);
	                    if (canPause) {
		                    audioService.startIndex = 0;
		                    audioService.setAutoStart(false);
		                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio469244.this, audioService.getClass());
		                    startService(serviceIntent);
	                    }
                    }
                    break;

                case 17: // Stop playback from context menu
	                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
		                boolean canStop = playlist.isCurrentIndex(index);
		                if (canStop) {
			                audioService.startIndex = 0;
			                audioService.setAutoStart(false);
			                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio469244.this, audioService.getClass());
			                startService(serviceIntent);
		                }
	                }
                    break;

                // For the current track of the service's playlist, the reset seeks the player to 0
                // and zeroes the cached progress. For any other row, only the cached progress is
                // zeroed, which needs the cache service. The list is redrawn only when something
                // was reset.
                case 18: // Reset playback from context menu
	                if (audioService != null && playlist != null) {
		                boolean canReset = false;
		                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			                audioService.startIndex = 0;
			                audioService.setAutoStart(false);
			                audioService.seekTo(0);
			                if (cacheService != null) {
				                cacheService.setProgress(playlist.getUrl(index), 0);
			                }

			                canReset = true;
		                } else if (cacheService != null) {
			                cacheService.setProgress(playlist.getUrl(index), 0);
			                canReset = true;
		                }

		                if (canReset) {
			                RecyclerView.Adapter adapter = recyclerView.getAdapter();
			                if (adapter != null) {
				                adapter.notifyDataSetChanged();
			                }
		                }
	                }
	                break;

                // Removes the cached copy for this URL, directly or through a DELETE intent when
                // the cache service is not connected.
                case 19: // Delete from context menu
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.url);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(FROM_URI_EXTRA, audioItem.url);
                                startService(cacheServiceIntent);
                            }
                        }
                    }

                    break;

                default:
                    ret = super.onContextItemSelected(item);
                    break;
	        }
		} else {
			ret = super.onContextItemSelected(item);
		}

        return ret;
    }

    /**
     * Records the request in the pending fields, then checks the storage permission. If it is
     * missing, the user is asked (after a rationale dialog when the platform advises one) and the
     * method returns, and onRequestPermissionsResult finishes the job. If it is granted, the sound
     * is set now and the pending fields are cleared.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
	    pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // we don't have the permission
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then ask again from the dialog
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode as it stands when the button is
                                    // pressed, so the answer arrives with the code recorded above.
                                    ActivityCompat.requestPermissions(Audio469244.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                    break;

                                // Refusing or dismissing the rationale abandons the request, so
                                // the pending fields go back to -1.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
		        // ask for permission
		        ActivityCompat.requestPermissions(this,
			        new String[]{
				        Manifest.permission.WRITE_EXTERNAL_STORAGE
			        }, requestCode);
	        }

	        // can't do it right now
            return;
        }

		// Maps the request code back to a RingtoneManager type; any code other than 1 to 3 sets
		// nothing but still clears the pending fields.
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE_PERMISSION:
				setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION:
				setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM_SOUND_PERMISSION:
				setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

	    pendingRequestCode = -1;
	    pendingTrackIndex = -1;
    }

	/**
	 * Returns true below Android M, where the settings-write check does not apply.
	 */
	private boolean canWriteSettings() {
		int sdk = Build.VERSION.SDK_INT;
		boolean ret = true;

		if (sdk >= Build.VERSION_CODES.M) {
			if (!android.provider.Settings.System.canWrite(Audio469244.this)) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Parks the request in the pending fields and explains why access is needed. Confirming opens
	 * the system screen that grants settings-write access to this package, and its result returns
	 * to onActivityResult with code 50.
	 */
	private void requestSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// explain first, then open the system settings screen from the dialog
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI names this app's package literally, so it must match
							// the application id or the system opens the wrong entry.
							intent.setData(Uri.parse("package:com.dev.app.nawal.zoghbi"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, a non-live
	 * item, and telephony when a ringtone is requested. Each failure shows a toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setSoundForItem(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(Audio469244.this,
                            getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio469244.this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra(RINGTONE_TYPE_EXTRA, type);
                    startService(intent);
                    return;
                } else {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Audio469244.this, messageId, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(Audio469244.this, messageId, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(Audio469244.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats a time by delegating to TimeFormatter; -1 values are replaced with 0:00 by the
     * callers before they get here.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    // hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field to newPlaylist first, so the equality test compares
        // the service's list with the new one. When they differ and isSamePlaylist also fails, the
        // method returns without handing anything to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at it is the track the
                    // service is playing. Otherwise that track is looked up in the new list by
                    // item and then by URL. For example, a current track moved from index 3 to 5
                    // in the reloaded list resolves to 5.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 ||
                        !AudioItem.areSameTrack(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The playback state is copied so that rows and savePosition see the service's
                // real state on the new object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED replace the playlist and redraw,
     * NOT_LOADED falls back to expanding from resources, SAVED needs no action, and ERROR stops
     * the spinner only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Computed before the playlist field is replaced, because it asks whether the
	            // service held the old list; afterwards the comparison would be against the new
	            // one.
	            boolean restartPlayer =
		            (audioService != null) &&
			            (audioService.getPlaylist() == null ||
				            audioService.getPlaylist().isSamePlaylist(playlist));
	            // The modes are read before the swap and copied onto the new playlist, so a reload
	            // does not lose the user's shuffle and repeat choices.
	            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
	            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
	            Playlist newPlaylist = Audio469244_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back through the manager so the saved
                    // file matches what is shown.
                    savePlaylist();
	                if (restartPlayer) {
		                audioService.setPlaylist(playlist);
		                audioService.startIndex = 0;
	                }

                    refreshPlayerUi();
	                if (audioService != null && isPlayingCurrent()) {
		                AudioService.PlaybackState state =
				                audioService.getPlaybackState();
		                if (state == AudioService.PlaybackState.Paused) {
			                if (blinker != null) {
				                blinker.start();
			                }
		                }
	                }
                }
            } else if ("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // the EXPANDED broadcast follows when that finishes.
                expandPlaylist();
            } else if ("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            boolean restartPlayer =
		            (audioService != null) &&
			            (audioService.getPlaylist() == null ||
				            audioService.getPlaylist().isSamePlaylist(playlist));
	            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
	            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
	            Playlist newPlaylist = Audio469244_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
	                if (restartPlayer) {
		                audioService.setPlaylist(playlist);
		                audioService.startIndex = 0;
	                }
                }
	            // Stops the refresh spinner even when the manager returned no playlist, so it does
	            // not keep turning.
	            stopRefreshSpin();
            } else if ("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String value = intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS");
	            if (value != null) {
		            // Enum.valueOf throws IllegalArgumentException for a status name it does not
		            // know.
		            PlaylistStatus playlistStatus =
			            PlaylistStatus.valueOf(value);
		            switch (playlistStatus) {
			            case ERROR_LOADING:
			            case ERROR_SAVING:
				            break;
			            case ERROR_EXPANDING:
				            stopRefreshSpin();
				            break;
			            default:
				            break;
		            }
	            }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but returns at once unless the service's
     * playlist is this screen's playlist, so another list's playback does not drive these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if (!isPlayingCurrent()) {
				return;
			}

            if ("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.STATE");
	            intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // Enum.valueOf throws NullPointerException when the state extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button, and stops the
                    // blink. The title is cleared unless it already shows no_track.
                    case Stopped:
	                    // seekBar may have been nulled in onStop, so it is looked up again before
	                    // use.
	                    if (seekBar == null) {
	                        seekBar = findViewById(R.id.seekbar);
	                    }
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
                        setCurrentTime("0:00");
	                    updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the upcoming title and the pause button while the position
                    // is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
	                    updatePlayButtons(true);
                        stopBlink();
	                    if (seekBar != null) {
		                    seekBar.setProgress(0);
	                    }
                        setCurrentTime("0:00");
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
	                    if (blinker != null) {
		                    blinker.start();
	                    }
                        break;

                    // Playing runs a full refresh, which resets duration and title and restarts
                    // the once-a-second progress updates.
                    case Playing: {
	                    refreshPlayerUi();
	                    updatePlayButtons(true);
	                    stopBlink();
	                }
                    break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so the list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int time =
                        intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(formatTime(time));
                }
            } else if ("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.dev.app.nawal.zoghbi.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service is stopped and the
                // title is not already no_track, the incoming text is replaced with empty,
                // matching the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dev.app.nawal.zoghbi.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dev.app.nawal.zoghbi.broadcast.ERROR".equals(action)) {
                String errorText =
                    intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

	/**
	 * True only when the service is bound and its playlist is the same playlist as this screen's,
	 * per Playlist.isSamePlaylist.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET_BROADCAST.equals(action)) {

            } else if (ERROR_BROADCAST.equals(action)) {

            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause appears only when highlight is requested and
     * the service is on this playlist. Buttons are looked up lazily in case onCreate could not
     * find them.
     */
    private void updatePlayButtons(boolean highlight) {
        boolean playing = highlight && isPlayingCurrent();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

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

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 leaves the control bar background unchanged; the toolbar color is applied
        // in both cases.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColors(color);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; the content is filled
     * on every show by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
	                        trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
	                        trackInfoShowing = false;
                        }
                    })
                    .create();
            }
            break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
	                    if (pendingTask != null) {
		                    pendingTask.cancel(true);
		                    pendingTask = null;
		                    pendingItem = null;
		                    removeDialog(PROGRESS_DIALOG);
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
     * The track info branch fills the dialog from the trackInfo fields. The progress branch starts
     * the info fetch for pendingItem, choosing the task by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Fills nothing unless the dialog is meant to be showing and its view exists.
                if (!trackInfoShowing || trackInfoView == null) {
                    return;
                }

                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is shown as the track_has_no_title string.
                    String titleTextValue = (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                        getString(R.string.track_has_no_title) : trackInfoTitle;
                    titleText.setText(titleTextValue);
                }

                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise; the album, year, extra-info and
                // description sections repeat the same pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling earlier could clamp to a shorter height.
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
            break;

            case PROGRESS_DIALOG: {
	            final AudioItem audioItem = pendingItem;
                // Without a pending item there is nothing to fetch, so removal of the dialog is
                // deferred to a later message rather than done while it is being prepared.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                    break;
                }

                // For a live stream, metadata is fetched only when the URL differs from
                // lastBadHtml; otherwise the dialog is filled at once from an empty result.
                if (audioItem.source.isLive()) {
                    boolean different = isDifferentFromLast(audioItem.url);
                    if (different) {
                        pendingItem = audioItem;
	                    MetadataTask task = new MetadataTask(new Audio469244TrackResultListener(this, audioItem));
                        pendingTask = task;
                        String[] params = new String[1];
                        params[0] = audioItem.url;
	                    task.execute(params);
                    } else {
                        showTrackInfo(audioItem, ResolvedTrack.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    InfoCallback listener = new Audio469244TrackInfoCallback(this, audioItem);
                    // Asset tracks are read from the app's assets. With folder "music" and URL
                    // "a.mp3", the path opened is "music/a.mp3"; with no folder the URL is used as
                    // it stands.
                    if (audioItem.isAsset()) {
	                    AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String trackLocation = audioItem.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                trackLocation =
                                    (audioFolder + "/" + trackLocation);
                            }
                            // openFd throws when the asset is missing or stored compressed. The
                            // catch clears the pending fetch and shows the title and description.
                            AssetFileDescriptor fd = getAssets().openFd(trackLocation);
		                    task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ResolvedTrack.empty());
                                    }
                                });
                            }
                        }
                    } else {
	                    // Any other non-live item is read through StreamInfoTask with its URL.
	                    StreamInfoTask task = new
                            StreamInfoTask(listener);
                        pendingTask = task;
                        String[] params = new String[1];
                        params[0] = audioItem.url;
	                    task.execute(params);
                    }
                }
            }
            break;
        }
    }

    /**
     * Clears the pending fetch, then posts to the UI thread, since results may arrive from a
     * background task. The description is the item title, or the title plus two line breaks and
     * the stream title when one exists; status lines are added only for a non-empty result.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String description = "";
                    String shoutcastInfo = "";
                    String nl = System.getProperty("line.separator");
                    // The empty marker is compared by identity, so only the ResolvedTrack.empty()
                    // instance counts as no result.
                    if (result == null || result == ResolvedTrack.empty()) {
                        description = item.title;
                    } else {
                        description = result.getStreamTitle();
                        if (description.length() > 0) {
                            description = item.title + nl + nl + description;
                        } else {
                            description = item.title;
                        }

                        // A non-zero online value selects the online status string, and zero the
                        // offline one.
                        shoutcastInfo = getString(result.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcastInfo += getString(
                            R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + nl;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + nl;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                            result.maxListeners) + nl;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                            result.bitrate);
                    }

                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections for every fetched result.
                    trackInfoTitle = description;
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoShoutcast = shoutcastInfo;
	                trackInfoDescription = item.description;
	                trackInfoScrollY = 0;
	                trackInfoShowing = true;
	                showDialog(TRACK_INFO_DIALOG);
	                isDifferentFromLast(item.url);
	            }
            });
        }
    }

    /**
     *
     * Display a dialog that lets the user confirm an action.
     * @param message The message to be displayed as the dialog content
     * @param clickListener A click listener for the confirm button
     * @param cancelListener A cancel listener (optional)
     *
     */
    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // create the dialog
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Builds the controls, restores dialog and spinner state, reads the autoplay request, and
     * either asks the playlist manager for a playlist or builds one from resources, unless the
     * manager is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469244_activity_title);

        // The stub is replaced by the controls layout; -1 (View.NO_ID) keeps the id defined inside
        // that layout on the inflated view.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    if (appLabelResId == -1) {
            appLabelResId = AppInfo.getLabelResId(this);
        }

        // Becomes true when the track info dialog was showing or a fetch was pending before the
        // rotation.
        boolean flag = false;

        if (savedInstanceState != null) {
	        trackInfoShowing = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_STATE);
	        flag = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(BAD_HTML_STATE);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_ITEM_STATE);
            if (pendingItem != null) {
                flag = true;
            }
		    trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
		    trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
		    trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
		    trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
		    trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
		    trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
		    trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);

            String text = savedInstanceState.getString(STATUS_TEXT_STATE);
            statusText = text;
            if (statusText != null) {
	            setTrackTitle(text);
            }

            refreshSpinning = savedInstanceState.getBoolean(REFRESH_SPINNING_STATE);
		    refreshEnabled = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
		    playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
	        intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

	    autoPlayPending = false;
	    if (!Audio469244_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this,
			    R.array.Audio469244_track_types,
			    R.array.Audio469244_track_files);
		    if (playlistExpandable) {
                refreshEnabled = true;
                // Parsed as (!trackInfoShowing && !flag) ? MAX_AGE_MILLISECS : 0. Because flag
                // already includes trackInfoShowing, a restored dialog or fetch gives 0 and a
                // fresh start gives 86,400,000.
                loadPlaylist(!trackInfoShowing &&
	                !flag ? MAX_AGE_MILLISECS : 0);
            } else {
	            // A non-expandable playlist is built here from the files, titles, descriptions and
	            // types arrays with the stored modes, and shown without the manager.
	            Playlist.PlaylistExpander playlistExpander =
		            new Playlist.PlaylistExpander(this);
	            playlistExpander.key = PLAYLIST_ID;
	            Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
			            R.array.Audio469244_track_files,
			            R.array.Audio469244_track_titles,
			            R.array.Audio469244_track_descriptions,
			            R.array.Audio469244_track_types);
	            resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
	            resourceExpander.shuffleMode = getShuffleMode();
	            resourceExpander.repeatMode = getRepeatMode();
	            resourceExpander.playlistId = getClass().getName();
	            playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // no saved state
            if (savedInstanceState == null) {
	            // The manager is busy; without saved state the expandability and refresh flag are
	            // worked out again, since they were not restored.
	            playlistExpandable = Playlist.isExpandable(this,
		            R.array.Audio469244_track_types,
		            R.array.Audio469244_track_files);
                refreshEnabled = playlistExpandable;
            }

            // still expanding
            if (Audio469244_PlaylistManager.isExpanding(this)) {
                // An expansion still running from an earlier instance gets its spinner back; the
                // EXPANDED broadcast stops it.
                startRefreshSpin();
            }
        }

        // so volume keys work
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load banner ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.attach(Audio469244.this, adLayout);

        // Records the starting display rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Share is pinned to the action bar or removed, and refresh is kept only when enabled. A spin
     * requested before the menu existed starts now that refreshItem is set.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
	        MenuItem shareItem =
                menu.findItem(R.id.share);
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

        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Collapses the refresh action view and clears the deferred-spin flag.
	 */
	private void stopRefreshSpin() {
        if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469244_activity_title);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// The list scroll position and current track are written to preferences whenever the
		// screen leaves the foreground.
		super.onPause();
        savePosition();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.attach(Audio469244.this, adLayout);
    }

    /**
     * Share prefers the service's current title plus the URL for remote items, then a description
     * of the local current item, then a line naming the app. Mode items set their mode and still
     * return false, so the superclass also sees them.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
            int messageId = R.string.no_current_track;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
		} else if (id == R.id.share) {
	        String text = "";
	        if (audioService != null && audioService.hasTrack()) {
	            String nowPlayingText = audioService.getCurrentTitle();
		        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
		            text = getString(R.string.listening_to, nowPlayingText);
	            }
	            AudioItem audioItem = audioService.getCurrentItem();
	            if (audioItem != null) {
		            if (audioItem.isRemote()) {
			            if (text.length() > 0) {
				            text += " ";
			            }
			            text += audioItem.url;
		            }
	            }
	        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
		        AudioItem audioItem = playlist.getCurrentItem();
		        text = describeItem(audioItem);
	        }

	        if (text.length() == 0) {
		        text = getString(R.string.listening_to, AppInfo.getAppName(Audio469244.this, appLabelResId));
	        }

	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	        startActivity(shareIntent);
        } else if (id == R.id.refresh) {
            // The scroll position is stored before expanding, so refreshList can restore it when
            // the new list arrives.
            savePosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio469244.this, audioService.getClass()));
            }
		} else if (id == R.id.shuffle_mode_on) {
	        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        ret = false;
	    } else if (id == R.id.shuffle_mode_off) {
	        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        ret = false;
	    } else if (id == R.id.repeat_mode_all) {
		    if (playlist != null) {
			    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    } else {
			    ret = false;
		    }
	    } else if (id == R.id.repeat_mode_off) {
		    if (playlist != null) {
			    setRepeatMode(Playlist.RepeatMode.OFF, null);
		    } else {
			    ret = false;
		    }
	    } else if (id == R.id.repeat_mode_single) {
		    if (playlist != null) {
			    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    } else {
			    ret = false;
		    }
	    } else {
	        ret = false;
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the shuffle and repeat submenu items that match the stored modes, so the checked
        // entry follows taps on the indicators too.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
	            MenuItem menuItem;
	            Playlist.ShuffleMode mode =
		            getShuffleMode();
	            menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // repeat mode menu
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
	            MenuItem menuItem;
	            Playlist.RepeatMode mode =
		            getRepeatMode();
	            int id = R.id.repeat_mode_off;
	            switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, an EXPANDED status triggers a new expansion and a
        // SAVED status reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();

	        PlaylistStatus status =
		        Audio469244_PlaylistManager.getStatus(this);

            // check for playlist update
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;

        Object ret = super.onRetainCustomNonConfigurationInstance();

        return ret;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestoreInstanceState(Bundle saveInstanceState) {
        super.onRestoreInstanceState(saveInstanceState);
    }

    /**
     * Saves the pending fetch, dialog contents and flags read back in onCreate. The dialog's
     * scroll offset is saved only while the dialog is showing and its view exists.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save current item, if any
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_ITEM_STATE, pendingItem);
        }

        // save last bad html
        outState.putString(BAD_HTML_STATE, lastBadHtml);

        // save track info
        outState.putBoolean(TRACK_INFO_SHOWING_STATE, trackInfoShowing);
	    if (trackInfoShowing && trackInfoView != null) {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
			    trackInfoScrollY = scrollView.getScrollY();
			    outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }
	    outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
	    outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
	    outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
	    outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
	    outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
	    outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);

        // save active spinner
        outState.putBoolean(REFRESH_SPINNING_STATE, refreshSpinning);

        // save whether action is available
        outState.putBoolean(NEED_REFRESH_ACTION_STATE, refreshEnabled);

        // save whether playlist is expandable
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);

        // save status text
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start: BIND_AUTO_CREATE creates AudioService if needed, and
		// playerConnection receives the result.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent, and onStop unregisters and
		// nulls it, so a start never registers a second copy.
		if (audioReceiver == null) {
			IntentFilter f = new IntentFilter("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED");
			f.addAction("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED");
			f.addAction("com.dev.app.nawal.zoghbi.broadcast.TRACK_CHANGED");
			f.addAction("com.dev.app.nawal.zoghbi.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
	            broadcastManager.registerReceiver(audioReceiver, f);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET_BROADCAST);
            intentFilter.addAction(ERROR_BROADCAST);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
	            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws the controls from whatever the service reports; before the binding completes
        // this shows the idle state.
        refreshPlayerUi();
	}

    /**
     * seekBar is looked up on every call, since onStop nulls it. When the service is on this
     * playlist the bar is enabled and filled from the service; otherwise every control shows the
     * idle state.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
	        boolean playingCurrent = (audioService != null && isPlayingCurrent());
            if (playingCurrent) {
                seekBar.setEnabled(true);
                boolean prepared =
                    audioService.hasTrack();
                // Duration, position and times are read only once the service has a track; before
                // that the bar just shows 0.
                if (prepared) {
	                int duration =
		                audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service when no title view is cached yet or the
                    // status still shows no_track. playTrack nulls titleView so this branch runs
                    // after a track change.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	                    String text =
		                    audioService.getCurrentTitle();
	                    setTrackTitle(text);
                    }

	                int currentTime =
		                audioService.getPosition();
	                String timeStr;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeStr = formatTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
	                duration =
		                audioService.getDuration();
                    timeStr = (duration != -1) ?
                        formatTime(duration) : "0:00";
                    setTotalTime(timeStr);
                    boolean playing = audioService.isPlaying();
                    // Starts the once-a-second progress loop when playing.
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every refresh. Only user drags act: they seek when
                // the service is on this playlist, and in either case update the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
	                            boolean playingCurrent = isPlayingCurrent();
                                if (playingCurrent) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }
                });
	            boolean playing = audioService.isPlaying();
	            updatePlayButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
	            updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String text = getString(R.string.no_track);
                setTrackTitle(text);

                stopBlink();

                // The rows are redrawn so no row keeps a playing state while another playlist
                // holds the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
	 * everything onStart set up and drops cached views that a later start looks up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio469244_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbinds when a bind was only requested but had not connected yet, since that binding
		// still exists.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

        stopRefreshSpin();
	}

	/**
	 * Runs in the background to reconcile the cache service's records with files on disk and with
	 * the service's playback state, returning whether the list needs redrawing. owner must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio469244 owner;

		@Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needsReload = false;

            // Both a playlist and a connected cache service are needed; without them it reports no
            // change.
            if (owner.playlist == null || owner.cacheService == null) {
                if (owner.playlist != null) {
	                AudioCacheService audioCacheService =
		                owner.cacheService;
                }

            } else {
                // these exist, so sync them
                boolean offlineCopiesEnabled = CacheSettings.isCacheEnabled();
                boolean restoreQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
	                boolean playingCurrent =
		                owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
	                // When the service plays another list, a placeholder item stands in for the
	                // current track, so the per-row track checks below are false for rows of this
	                // list.
	                AudioItem currentItem =
		                playingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
	                int count = owner.playlist.size();
	                // The loop checks isCancelled each pass, so cancelling from onStop ends it
	                // early.
	                for (int i = 0; i < count && !isCancelled(); i++) {
		                AudioItem item = owner.playlist.getItem(i);
		                if (item != null) {
			                String fromUri = item.url;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (owner.cacheService.isTracked(fromUri)) {
	                            CacheItem cacheItem =
		                            owner.cacheService.getItem(fromUri);
                                // A flagged record whose file is missing, or whose offline copies
                                // are disabled, loses its flag.
                                if (cacheItem.flagged)  {
	                                boolean offlineCopyExists = offlineCopiesEnabled && owner.hasOfflineCopy(cacheItem.filePath);
                                    if (!offlineCopyExists) {
	                                    owner.cacheService.setFlag(fromUri, false);
                                        needsReload = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                boolean offlineCopyExists = offlineCopiesEnabled && owner.hasOfflineCopy(cacheItem.filePath);
	                                if (offlineCopyExists) {
	                                    owner.cacheService.setFlag(fromUri, true);
	                                } else {
	                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

	                                needsReload = true;
                                }

	                            CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live are downloaded again.
                                if (restoreQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
	                                    owner.cacheService.downloadFile(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    // reset state
                                    if (!playingCurrent || !currentTrack) {
	                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        needsReload = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingCurrent && currentTrack) {
                                AudioCacheService target = null;
	                            CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                                boolean state = owner.audioService.isPlaying();
	                            if (state) {
		                            boolean isStreaming = owner.audioService.isStreaming();
		                            AudioCacheService audioCacheService = owner.cacheService;
		                            target = audioCacheService;
		                            cacheState = isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
		                            target.setStatus(fromUri, cacheState);
		                            needsReload = true;
	                            } else if (owner.audioService.isPaused()) {
                                    target = owner.cacheService;
	                                cacheState = CacheItem.CacheState.PAUSED;
                                    target.setStatus(fromUri, cacheState);
                                    needsReload = true;
                                }
                            }
		                }
	                }
                } else {
	                int count = owner.playlist.size();
	                for (int i = 0; i < count && !isCancelled(); i++) {
		                AudioItem item = owner.playlist.getItem(i);
		                if (item != null) {
			                String fromUri = item.url;
                            if (owner.cacheService.isTracked(fromUri)) {
	                            CacheItem cacheItem =
		                            owner.cacheService.getItem(fromUri);
                                if (cacheItem.flagged)  {
	                                boolean offlineCopyExists = offlineCopiesEnabled && owner.hasOfflineCopy(cacheItem.filePath);
                                    if (!offlineCopyExists) {
	                                    owner.cacheService.setFlag(fromUri, false);
                                        needsReload = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                boolean offlineCopyExists = offlineCopiesEnabled && owner.hasOfflineCopy(cacheItem.filePath);
	                                if (offlineCopyExists) {
	                                    owner.cacheService.setFlag(fromUri, true);
	                                } else {
	                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

	                                needsReload = true;
                                }
                            }
		                }
	                }
                }
            }

            return new Boolean(needsReload);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsReload = (Boolean) result;
            if (!isCancelled()) {
                if (needsReload) {
	                if (owner.recyclerView != null) {
		                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
		                if (adapter != null) {
			                adapter.notifyDataSetChanged();
		                }
	                }
                }
            }
        }
    }

    /**
     * The stored path is resolved through the cache service before the file test; a null or empty
     * path, or no cache service, counts as no copy.
     */
    private boolean hasOfflineCopy(String offlineFile) {
        return (cacheService != null && offlineFile != null && offlineFile.length() > 0 &&
            new File(cacheService.getFilePath(offlineFile)).exists());
    }

    /**
     * statusText is updated even when the title view is missing, so later no_track comparisons use
     * the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

	/**
	 * -1 means the primary color comes from the
	 * toolbar theme; if that attribute is absent, primaryColor keeps its previous value. The
	 * secondary color comes from the theme and equals the primary without one.
	 */
	private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
	        int attributeId =
                ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, attributeId);
                toolbarColor = ThemeUtils.getPrimaryColor(themedContext);
                primaryColor = toolbarColor;
            }
        } else {
	        primaryColor = toolbarColor;
        }

        // The secondary color starts equal to the primary and is replaced by the themed secondary
        // when the toolbar theme resolves. The primary tints play, pause, prev, next, title and
        // times, and the secondary tints the shuffle and repeat indicators.
        secondaryColor = primaryColor;
	    int attributeId =
            ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, attributeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Back from the settings screen: without access the pending request is dropped; with
	    // access and both pending values set, the storage permission step continues.
	    if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
		    if (!canWriteSettings()) {
			    pendingRequestCode = -1;
			    pendingTrackIndex = -1;
		    } else {
			    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
				    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			    }
		    }
	    }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions are ignored; any other row starts playback of that index.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor first, then takes the item from the adapter. Without an item or a
     * service nothing is started, though the local index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    AudioItem audioItem = adapter != null ?
            adapter.getItem(index) : null;
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
	    Intent intent = new Intent(audioService.getPlayAction(), null, Audio469244.this, audioService.getClass());
        intent.putExtra(TRACK_INDEX_EXTRA, index);
        startService(intent);

        // Nulling the cached title view makes refreshPlayerUi take the new title from the service.
        titleView = null;

        // When not yet bound, the play intent itself is used to bind, and onServiceConnected
        // redraws; otherwise the controls are redrawn now.
        if (!serviceBound) {
	        bindRequested = true;
	        bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    @Override
    protected void onDestroy() {
        // Any info fetch still running is cancelled and references to the item and service are
        // dropped before the activity is torn down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A named preferences file shared by shuffle and repeat mode, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.nawal.zoghbi.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

	    // The first fully visible row, or 0 when none is fully visible, is stored as listIndex;
	    // refreshList scrolls back to it.
	    int position =
            layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        // save to preferences
        SharedPreferences saved = getPreferences(MODE_PRIVATE);
        if (saved != null) {
            SharedPreferences.Editor editor = saved.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
	                AudioService.PlaybackState playerState =
                        playlist.playbackState;
                    editor.putString("playerState", playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Writes the mode to the service, the playlist, the icon and preferences, in that order. The
     * toast appears only for non-empty text, so menu choices that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // save to service, if available
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // save to playlist, if available
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the icon
        updateRepeatIcon(repeatMode);

        // write to preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // update playlist, if available
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles the local playlist right away.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

	    // update service, if available
        Playlist theList = null;
	    if (audioService != null) {
	        theList = audioService.getPlaylist();
        }

        if (theList != null) {
	        theList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local playlist or
                // hasSameTracks reports different tracks, so a list with the same tracks is not
                // shuffled a second time.
                boolean differentPlaylist = playlist == null ||
                    !theList.hasSameTracks(playlist);
                if (differentPlaylist) {
	                theList.shuffle();
                }
            }
        }

        // update the icon
        updateShuffleIcon(shuffleMode);

        // write to preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The stored name wins whenever preferences are available, with OFF as the default. The
     * playlist and service are consulted only if getPrefs returns null. An unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // get from saved state, if available
        Playlist.RepeatMode repeatMode = null;
	    SharedPreferences preferences =
            getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // get from playlist, if available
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
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // get from saved state, if available
        Playlist.ShuffleMode playlistMode = null;
	    SharedPreferences preferences =
            getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // get from playlist, if available
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;

    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL resets
     * the shuffle drawable and tints it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = secondaryColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable in the secondary color, ONE_TRACK the repeat-one drawable in
     * the primary color, and ALL_TRACKS the repeat drawable ending in the primary color set after
     * the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode playlistMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
	        int color;
            switch (playlistMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
	                color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the message instead of queuing
     * several.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * With no menu item yet, the spin is recorded in refreshSpinning and started from
     * onCreateOptionsMenu; otherwise the action view expands now and the flag is cleared.
     */
    private void startRefreshSpin() {
        boolean disableRefresh = false;
        if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            // no menu item yet, so spin once the menu is created
            disableRefresh = true;
        }

        refreshSpinning = disableRefresh;
    }

    /**
     * Asks the playlist manager to load the saved file when it is no older than maxAgeInMillis;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.action.LOAD",
            null, this, Audio469244_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.action.SAVE", null,
            this, Audio469244_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        // The playlist is handed to the manager through its static current-playlist slot before
        // the SAVE intent starts, so the manager saves this object.
        Audio469244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an expander-built playlist carrying the key and current modes, then
     * asks it to expand from the resource arrays and save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio469244_PlaylistManager.class);
	    Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);
        playlistExpander.key = PLAYLIST_ID;
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();

        Audio469244_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469244_track_files);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469244_track_titles);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469244_track_descriptions);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469244_track_types);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
	 * saved listIndex. A pending autoplay starts only when the service is stopped, or paused on a
	 * different playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
          adapter = new PlaylistAdapter(this,
             this, this, playlist, R.layout.audio_list_row_audio469244);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
	        int pos =
                prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
	            layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
	            Playlist servicePlaylist =
		            audioService.getPlaylist();
	            boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }

                // The autoplay request is cleared even when playback was not started, so it is
                // attempted once only.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
	            Playlist servicePlaylist =
		            audioService.getPlaylist();
	            boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
	}

	/**
	 * Stops blinking and leaves the current time visible; it does nothing before currentTimeView
	 * has been found.
	 */
	void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
