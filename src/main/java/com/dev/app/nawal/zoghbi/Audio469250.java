/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a control strip for play, pause, previous, next, seeking, shuffle and repeat.
 * The playlist is either built at once from resource arrays or, when those arrays need expanding,
 * loaded, expanded and saved by the Audio469250_PlaylistManager service, which returns the result
 * through its static current playlist and a local broadcast. onCreate builds the views and the
 * playlist, onStart binds the service and registers the receivers, and onStop unbinds, unregisters
 * and saves. The service connection and the broadcast receivers keep the list, the seek bar, the
 * time labels and the title in step with the service. A long-press menu per track shows track
 * info, shares the track, manages the download cache, or sets the track as ringtone, notification
 * or alarm sound after a chain of permission checks.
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
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter it creates, so every tap on a control or a row ends in a method
 * of this class.
 */
public class Audio469250 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is null until onCreate builds it from resources, or until
     * a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast swaps in the manager's playlist;
     * onServiceConnected may also replace it with the service's own instance when both hold the
     * same playlist.
     */
    private Playlist playlist;

    /**
     * Shared by all instances; its only use here is the reachability check in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * with the instance state, and compared with the no_track string to decide whether a service
     * title may overwrite it.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * Starts at -1, meaning the app label resource has not been looked up yet; onCreate fills it
     * once and the share paths use it for the fallback text.
     */
    int appLabelResId = -1;

    /**
     * audioService is set in onServiceConnected. serviceBinding stays true from bindService until
     * onStop, so onStart does not start a second bind while one is pending.
     */
    private AudioService audioService;
    private boolean serviceBound, serviceBinding;

    private static boolean defaultEnabled = true;

    /**
     * These flags gate the matching context-menu entries and their handlers in
     * onContextItemSelected; showShareAction decides whether the toolbar share item is kept.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * True when the track arrays need the manager service to expand them. It chooses between
     * building the playlist inline and loading it through the service, and it gates the save in
     * onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played as soon as both a playlist and the service are present,
     * and the flag is then cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved with
     * the instance state so a rotation keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh item whose action view is expanded and collapsed as a progress indicator; it is
     * null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, either by refreshPlaylistView or by onServiceConnected, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    /**
     * The track info dialog state. The strings are filled just before showDialog(2),
     * onPrepareDialog copies them into trackInfoView, and they are saved with the instance state
     * so the dialog can be rebuilt after a rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is shown; it is saved as a
     * parcelable so a rebuilt dialog restarts the fetch. pendingTask is the running fetch,
     * cancelled when the dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    BaseLoadTask pendingTask;
    /**
     * Compared with a live item's url in isTrackInfoChanged to decide whether stream metadata must
     * be fetched; it is volatile because it is read where background callbacks also run.
     */
    volatile String lastHtml;

    /**
     * Each receiver field is non-null only while registered; onStart checks for null before
     * registering and onStop unregisters and clears it, so no receiver is registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by cacheConnection. While it is null, most cache actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Carry the ringtone type code (1 ringtone, 2 notification, 3 alarm) and the playlist index
     * across confirm dialogs, the system settings screen and the permission request; -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Cancelled and cleared in onStop so its loop stops when the screen goes away.
     */
    private CacheUpdateTask cacheUpdateTask;
    private AudioCacheApi pendingCacheLoad;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar progressBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Starting colors for the controls; applyToolbarColors replaces both from the toolbar theme or
     * the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text on screen instead
     * of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Each run flips the current-time label: starting from blinkVisible false, the first run hides
     * it, the next shows it, and so on. It is started when playback pauses, and stopBlinking stops
     * it and forces the label visible.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? (View.VISIBLE) : (View.INVISIBLE));
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Declared after the runnable that uses it, which is fine because the runnable reads the field
     * only when it runs.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity; background fetch callbacks post their field
     * writes and dialog calls through it.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is answered by the shared helper for the
        // "material" style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469250_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, where the three receivers are registered with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469250_activity_title);

        // The control strip is inflated from a ViewStub on each create; if inflation yields
        // nothing, the stub is hidden so it takes no space.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being given
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are looked up once and cached, since updatePlayPauseButtons toggles their
        // visibility on every state change.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat are looked up only to attach the listener; a layout
        // without one of them simply leaves that control unbound.
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The RecyclerView is required: later code calls recyclerView.getAdapter() without a null
        // check. Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label resource is resolved only once per instance; it feeds the fallback share text.
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getLabelResId(this);
        }

        // restoring becomes true when the track info dialog was visible or a track-info fetch was
        // in progress; it later forces a playlist load with a max age of 0.
        boolean restoring;
        if (savedInstanceState != null) {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            // Restores the value compared by isTrackInfoChanged, so a reopened dialog does not
            // refetch metadata for the same url.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending fetch also counts as restoring, even if the info dialog itself was not yet
            // showing.
            if (pendingItem != null) {
                restoring = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-applies the saved title so it survives a rotation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh menu state and the choice between inline and
            // service-loaded playlists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoring = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; only the paths that set it true can trigger playing the first
        // track.
        autoPlayPending = false;

        // When the manager service is already loading, no new load is requested. On a fresh create
        // the expandable flag is recomputed, while a restored create keeps the saved flags.
        if (Audio469250_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio469250_track_types, R.array.Audio469250_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows refresh progress at once, or defers it until
            // the menu exists.
            if (Audio469250_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        } else {
            // With no load in progress, the track type and file arrays decide how the playlist is
            // built.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio469250_track_types, R.array.Audio469250_track_files);

            // A playlist that needs no expansion is built synchronously from the resource arrays
            // and shown at once.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio469250/playlist_897663_532887_469250";
                Playlist.PlaylistExpander resources = expander.withResources(this,
                        R.array.Audio469250_track_files,
                        R.array.Audio469250_track_titles,
                        R.array.Audio469250_track_descriptions,
                        R.array.Audio469250_track_types);
                // The stored shuffle and repeat modes are applied at build time so the list and
                // indicators agree from the first draw.
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                // The class name is used as the playlist id.
                resources.playlistId = getClass().getName();
                playlist = resources.build();

                // Creates the adapter and may start auto-play if the service is already bound.
                refreshPlaylistView();

            } else {
                // An expandable playlist keeps the refresh item and is loaded by the manager
                // service; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast.
                needRefreshAction = playlistExpandable;

                // Passes a max age of 0 when restoring or showing track info, and 86400000 ms (one
                // day) otherwise; the manager service applies this limit.
                requestPlaylistLoad(showingTrackInfo || restoring ? 0 : 86400000L);
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attaches ads into the content ad layout; onDelayedAdLoad attaches again later.
        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        // Stores the current rotation in displayRotation, which stays -1 if there is no display.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing 0xffffffff takes the branch of applyToolbarColors that derives the accent color
        // from the toolbar theme.
        applyToolbarColors(0xffffffff);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the attach once delayed ads are ready, into the same content ad layout.
        AdManager.attach(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a preference change made on another screen takes effect on
        // return.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding; BIND_AUTO_CREATE creates the service if
        // needed. The START action and player type 0 are passed to the service in the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dev.app.nawal.zoghbi.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for playback state, now-playing text, position, track and
        // error broadcasts from the service.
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

        // Receives the result broadcasts of SetRingtoneService after setRingtoneOfItem starts it.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives load, save, expand and error results from the manager service. Because it is
        // unregistered in onStop, results that arrive while the screen is stopped are not seen
        // here; onRestart covers that by checking the saved status.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service yet this shows the idle state (disabled seek bar, 0:00, no_track);
        // onServiceConnected calls it again once the service is bound.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager service, so only they check its saved
        // status on return. EXPANDED runs the expansion again, SAVED reloads the file with a
        // one-day max age, and any other status leaves things as they are.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio469250_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Starts the manager service with the LOAD action, the playlist file name and the max age. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver while it is registered.
     */
    private void requestPlaylistLoad(long max_age_millisecs) {
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.action.LOAD",
                null,
                this,
                Audio469250_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME",
                "Audio469250_playlist.json");
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                max_age_millisecs);

        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position, player state and current track on every pause, because
        // the activity may not come back.
        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change is under way.
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The manager saves an expandable playlist on stop, unless a save is already running.
        if (playlistExpandable && !Audio469250_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling with true may interrupt the background loop, which also checks isCancelled
        // between tracks.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind still in progress is undone too, so the connection does not outlive the screen.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Drops the cached views so the next setTrackTitle and refreshPlayerUi look them up again.
        titleView = null;
        progressBar = null;

        // Collapses the refresh progress view and clears any deferred request, since the expansion
        // result will not be received while stopped.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Stops an unfinished track-info fetch and forgets the pending item and service, so a
        // later rebuild does not start or show stale info.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when a fetch is running; onCreate treats its presence as a
        // restore.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read live from its scroll view only while the info dialog
        // is showing; otherwise the last saved value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys match the ones read back in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int bgTint, int titleTextColor) {
        // A swatch tint of 0xffffffff leaves the control strip background unchanged; any other
        // tint is stored and painted onto it.
        if (bgTint != 0xffffffff) {
            toolbarColor = bgTint;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * The accent color comes from the toolbar theme's primary color when titleTextColor is
     * 0xffffffff, and from titleTextColor otherwise. The tint is the theme's secondary color for
     * that accent, or the accent itself when the toolbar theme attribute resolves to 0. Shuffle
     * and repeat take the tint so their off state looks dimmer; the buttons and time labels take
     * the accent.
     */
    private void applyToolbarColors(int titleTextColor) {
        if (titleTextColor == 0xffffffff) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, theme);
                accentColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            accentColor = titleTextColor;
        }

        tintColor = accentColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, theme);
            tintColor = ThemeUtils.getSecondaryColor(themedContext, accentColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Below Android M there is no runtime write-settings permission, so the answer is true; from M
     * on, the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the ringtone type and index, then asks the user to allow writing system settings. OK
     * opens the system screen for this package with request code 50, which onActivityResult then
     * handles; Cancel, any other button or back-cancel clears the pending pair.
     */
    private void handleWriteSettingsPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.nawal.zoghbi"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one and onPrepareDialog starts a
                        // new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, divider and text together only when its string is non-empty,
                // and hides all three otherwise.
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
                text = trackInfoView.findViewById(R.id.album_text);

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
                text = trackInfoView.findViewById(R.id.year_text);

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
                text = trackInfoView.findViewById(R.id.shoutcast_text);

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
                text = trackInfoView.findViewById(R.id.description_text);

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

                        // Scroll scrollview when it's ready
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would be clamped to the not-yet-measured
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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

        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live source gets stream metadata only when its url differs from lastHtml;
                // otherwise the dialog opens with just title and description.
                if (item.source.isLive()) {
                    if (isTrackInfoChanged(item.url)) {
                        pendingItem = item;

                        // The listener receives the metadata result; showTrackInfo then fills the
                        // fields and opens dialog 2.
                        MetadataTask metadataTask = new MetadataTask(new Audio469250TrackResultListener(this, item));
                        pendingTask = metadataTask;
                        //noinspection unchecked
                        metadataTask.execute(new String[] { item.url });

                    } else {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }

                } else {
                    // Non-live items are read for their tags, from the app assets or from the url.
                    pendingItem = item;

                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A null info leaves title null, so item.title is used below, while
                            // artist, album and year become empty strings.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            pendingTask = null;
                            pendingItem = null;

                            // The callback may run off the main thread, so the field updates and
                            // dialog switch are posted to the handler.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder when one is set: folder
                    // music and url a.mp3 open music/a.mp3, and an empty or null folder opens
                    // a.mp3 as is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;

                        try {
                            String relativePath = item.url;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                relativePath = folder + "/" + relativePath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(relativePath);
                            //noinspection unchecked
                            assetTask.execute(new AssetFileDescriptor[] { afd });

                        } catch (IOException e) {
                            e.printStackTrace();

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
                        // Other items read their tags from the url in the background.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        //noinspection unchecked
                        streamTask.execute(new String[] { item.url });
                    }
                }

            } else {
                // No pending item (for example a restored progress dialog without a fetch) just
                // closes the progress dialog.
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
    }

    /**
     * Called with the live metadata result or ResolvedTrack.empty(). It clears the pending fetch
     * and, on the handler, replaces the progress dialog with the info dialog. Artist, album and
     * year are always emptied here, since stream metadata does not carry them.
     */
    void showTrackInfo(AudioItem item, ResolvedTrack track) {
        pendingTask = null;
        pendingItem = null;

        final AudioItem mItem = item;
        final ResolvedTrack mTrack = track;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // With a real result, the stream title is appended after two line separators,
                    // and a statistics block of online status, current and unique listeners, peak,
                    // max listeners and bitrate is built one item per line.
                    if (mTrack != null && mTrack != ResolvedTrack.empty()) {
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = mItem.title;
                        if (mTrack.getStreamTitle().length() > 0) {
                            trackInfoTitle += crlf + crlf + mTrack.getStreamTitle();
                        }
                        trackInfoShoutcast = (mTrack.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + crlf +
                                getString(R.string.metadata_current_listeners,
                                        mTrack.currentListeners,
                                        mTrack.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners,
                                        mTrack.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners,
                                        mTrack.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate,
                                        mTrack.bitrate);

                    } else {
                        trackInfoTitle = mItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = mItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The result of this call is not used.
                    isTrackInfoChanged(mItem.url);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastHtml. Example: lastHtml null and url u
     * gives true; lastHtml u and url u gives false; a null url always gives false.
     */
    private boolean isTrackInfoChanged(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Holds the REPEAT_MODE and PLAYLIST_MODE keys. It is a named preferences file, separate from
     * the per-activity preferences that getPreferences returns for list and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.nawal.zoghbi.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) under listIndex, plus the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are on disk before the activity may be killed.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Expands the refresh item's action view as a progress indicator. Before the menu exists the
     * request is only recorded, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if present and always cancels a deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Most UI updates and all service-directed transport commands check this first, so controls
     * never act on a playlist the service is not playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Maps a RingtoneManager type to its label for error messages; any other type throws
     * IllegalArgumentException. The callers pass only the three ringtone types.
     */
    private String getTypeLabel(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator and
     * persists the mode name with commit. A toast appears only for a non-empty message; the
     * options menu passes null, so its choices show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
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
     * Switching to SHUFFLE reshuffles the local playlist. The service playlist gets the same mode,
     * and it is reshuffled only when there is no local playlist or hasSameTracks says it does not
     * match the local one. SEQUENTIAL changes only the mode and does not reorder.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist targetPlaylist = null;
        if (audioService != null) {
            targetPlaylist = audioService.getPlaylist();
        }
        if (targetPlaylist != null) {
            targetPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !targetPlaylist.hasSameTracks(playlist)) {
                    targetPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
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
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.action.SAVE",
                null,
                this,
                Audio469250_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME",
                "Audio469250_playlist.json");
        Audio469250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over when the service or the new playlist is missing. A null service
        // playlist skips the matching and the new playlist is set directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service playlist isEqualTo the local one, the index matching is
                // skipped. Otherwise it must be the same playlist; if not, the method returns
                // without touching the service.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item, then by url. Example: index -1 and the current item's url is at row
                    // 5 of the new list gives 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the list rows show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A cached file counts as available only when the cache service is bound, the name is
     * non-empty, and the file at the service's path exists.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons with
     * no_track still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing when the time view was never looked up; otherwise it stops the blinker and
     * leaves the label visible whatever the blink phase was.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and ONE_TRACK are painted with the accent
     * color, and OFF uses the plain icon in the dimmer tint color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE recolors the current icon with the accent; SEQUENTIAL, or any other mode, restores
     * the shuffle icon in the tint color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The seek bar is looked up on every call, because onStop clears it. Without a service, or
     * while the service plays another playlist, everything is reset to the idle state and the list
     * is redrawn.
     */
    private void refreshPlayerUi() {
        this.progressBar = findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                this.progressBar.setEnabled(true);
                // With a track loaded, the bar's maximum is the duration in the same units as
                // position. The title is replaced only when there is no title yet or it still
                // shows no_track, so an error or stream text is not overwritten.
                if (audioService.hasTrack()) {
                    this.progressBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    String currentTime;
                    // A position or duration of -1 shows 0:00 instead of formatting -1.
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.progressBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // Starts the one-second progress loop only while playing; progressUpdater
                    // reschedules itself from then on.
                    if (audioService.isPlaying()) {
                        this.progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }

                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags reach the service, and only when it plays this playlist; the
                    // time label follows the drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Also passes through updatePlayPauseButtons' own check on the current playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True when no TelephonyManager is available, or when it reports any phone type other than
     * NONE; a device without telephony returns false, which hides the ringtone entry and blocks
     * setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use with empty text
     * and then reused.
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
     * The pause button shows only when the service is playing this playlist; in every other case
     * the play button shows. Exactly one of the two is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument;
     * cancelListener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending type and index, since the request code alone reaches
     * onRequestPermissionsResult. Without the storage permission, either a rationale dialog is
     * shown first or the permission is requested directly, with the ringtone type (1, 2 or 3) as
     * request code. With the permission, the sound is set at once and the pending pair is cleared.
     */
    private void handleStoragePermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending code, which equals the type set
                                        // at the start of this method.
                                        ActivityCompat.requestPermissions(Audio469250.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
            }

        } else {
            // Type codes map to ringtone 1, notification 2 and alarm 3; any other code does
            // nothing.
            switch (type) {
                case 1:
                    setRingtoneOfItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfItem(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by handleStoragePermission. An empty
     * grant array, as when the request was interrupted, or a denial sets nothing. Other codes go
     * to the superclass. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The grant result carries only the request code, so the item index comes from
                    // pendingTrackIndex saved when the request started.
                    setRingtoneOfItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOfItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOfItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Creates the adapter on first call and afterwards only swaps its playlist, so the list keeps
     * its state. The saved listIndex is then restored as the scroll position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter =
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio469250);

            recyclerView.setAdapter(playlistAdapter);

        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service. It starts only when the service is
        // stopped, or paused on a different playlist. Example: autoPlayTrack 3 while the service
        // is paused on this same playlist plays nothing, but the request is still consumed and
        // reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Polls the service once per second while it plays, updating the bar and the current time
     * label, and stops rescheduling once playback is no longer playing or the service or bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(position);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stays -1 until onCreate can read the default display.
     */
    private int displayRotation = -1;

    /**
     * The application context is used so the intent does not tie the service to this activity. A
     * playlist with the stored modes and the class name as id, but without resource arrays, is set
     * as the manager's current playlist. The resource array ids travel in the intent,
     * SAVE_AFTER_EXPANDING asks for a save afterwards, and refresh progress is shown until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio469250_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio469250/playlist_897663_532887_469250";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio469250_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio469250_track_files);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio469250_track_titles);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio469250_track_descriptions);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio469250_track_types);

        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME",
                "Audio469250_playlist.json");
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Lower-cases the type name and appends _event, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The index is set on the local playlist first, so that even with no service the list marks
     * the chosen track. The item is taken from the adapter; if there is none, or no service,
     * nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null? adapter.getItem(trackIndex) : null);
        if (item != null)
        {
            if (audioService != null) {
                // The service is given this playlist with auto-start off, and the track is
                // requested through a PLAY intent with its index. If the service is not bound yet,
                // the same intent is used to bind, and onServiceConnected refreshes the UI;
                // otherwise the UI is refreshed now.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so the title view is looked up again when the UI is next refreshed.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);

                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position,
                    0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneMenu && hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationMenu) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position,
                    0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmMenu) {
            menu.add(MENU_GROUP_ALARM_SOUND, position,
                    0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu) {
            menu.add(MENU_GROUP_SHARE, position,
                    0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // each step.
            switch (getRepeatMode()) {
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
     * Context-menu group ids, checked in onContextItemSelected against MenuItem.getGroupId.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_ENQUEUE = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_DEQUEUE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_AND_REMOVE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItem = item.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();

        Intent intent = null;
        switch (menuGroup)
        {
            default:
                return super.onContextItemSelected(item);

            // Setting pendingItem before showDialog(3) matters, because onPrepareDialog reads it
            // to start the fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        audioItem.source.isLive();

                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // The ringtone, notification and alarm entries first need the write-settings
            // permission from Android M on, then the storage permission, and only then
            // setRingtoneOfItem.
            case MENU_GROUP_RINGTONE:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, selectedItem);
                    } else {
                        handleWriteSettingsPermission(1, selectedItem);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, selectedItem);
                    } else {
                        handleWriteSettingsPermission(2, selectedItem);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, selectedItem);
                    } else {
                        handleWriteSettingsPermission(3, selectedItem);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (showShareMenu) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            // Builds the text from the item's title, album, artist, year and
                            // remote url, falling back to the app name.
                            String sharedText = describeItem(audioItem);
                            if (sharedText.length() == 0) {
                                String defaultName = AppInfo.getAppName(this, appLabelResId);
                                sharedText = getString(R.string.listening_to, defaultName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_ENQUEUE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        // Items that cannot be cached or come from a live source are skipped with
                        // no message.
                        if (!audioItem.isCacheable() || audioItem.source.isLive()) {
                            break;
                        }

                        // A fresh request code per enqueue keeps each autoplay PendingIntent
                        // separate, since PendingIntents with the same code and an equal intent
                        // (extras not counted) would be shared.
                        int requestId = IdGenerator.next();

                        Playlist playlist = this.playlist;

                        String title = audioItem.title;

                        intent = new Intent("com.dev.app.nawal.zoghbi.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", selectedItem);
                        intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio469250_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dev.app.nawal.zoghbi.extra.TITLE", title);
                        }

                        // The service also gets a PendingIntent that reloads this playlist file
                        // through the manager, with its own fresh request code.
                        Intent loadIntent = Audio469250_PlaylistManager.createLoadIntent(this,
                                "Audio469250_playlist.json");
                        intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestId, intent, 0);

                        if (autoplayIntent != null) {
                            // The bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the url
                            // and the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url,
                                        false,
                                        true,
                                        autoplayIntent);

                            } else {
                                intent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        if (!audioItem.isCacheable() || audioItem.source.isLive()) {
                            break;
                        }

                        // Same download as enqueue, but with AUTOPLAY false and no intent to run
                        // afterwards.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);

                        } else {
                            intent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_DEQUEUE:
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case MENU_GROUP_RESET:
                // When the service plays this playlist and the row is playable, the service seeks
                // to 0 and the cached progress is reset. Otherwise only the cached progress is
                // reset, and only if the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(selectedItem)) {
                        playlistsMatch = true;
                    }
                    if (playlistsMatch) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(selectedItem), 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(selectedItem), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop reach the service only when it plays this playlist and the
                // selected row is playable; otherwise the entry does nothing.
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(selectedItem)) {
                        playlistsMatch = true;
                    }
                    if (playlistsMatch) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(selectedItem)) {
                        playlistsMatch = true;
                    }
                    if (playlistsMatch) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Both play entries start the track the same way.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_AND_REMOVE:
                playTrack(selectedItem);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service, or by starting
                        // AudioCacheService with a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);

                        } else {
                            intent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Each refusal shows a toast naming the sound type: no mounted external storage, an invalid
     * row, a live stream, or a ringtone on a device without phone service. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * broadcasts.
     */
    private void setRingtoneOfItem(int itemId, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem =
                    (playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null);
            if (audioItem != null) {
                String audioFolder = playlist.folder;

                if (audioItem.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_FOLDER",
                        audioFolder);
                intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int checkedItem = (currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem checkableItem = shuffleMenu.findItem(checkedItem);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem checkableItem = repeatMenu.findItem(checkedItem);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        String message = null;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                break;

            case R.id.refresh:
                // The list position and track are saved before the playlist is rebuilt by the
                // expansion.
                savePlaybackState();

                expandPlaylist();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String sharedText = "";

                // With a service track, the share text is the listening_to string with the current
                // title (unless it is no_track), followed by the url for remote items. Without
                // one, the playlist's current item is described instead, and empty text falls back
                // to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        sharedText = describeItem(currentItem);
                    }
                }
                if (sharedText.length() == 0) {
                    String defaultName = AppInfo.getAppName(this, appLabelResId);
                    sharedText = getString(R.string.listening_to, defaultName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        // Items not handled here go to the superclass, and its answer is returned.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;

            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Builds title (album, artist, year), skipping missing parts and the parentheses when all
     * three are missing. Example: title T, empty album, artist R, year Y gives T (R, Y). Remote
     * items append the url; an item with no title uses only its url. The result is always wrapped
     * in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                description = item.title;

                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";

                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }

            } else if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Reads the stored name, defaulting to OFF. The name must be an enum constant name as written
     * by setRepeatMode. The playlist, service and OFF fallbacks are used only when no preferences
     * are returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = ((prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) :
                null);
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
     * Same pattern as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = ((prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null);
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Ignores every service broadcast unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED".equals(action))
            {
                // The state string is turned into a PlaybackState constant. Preparing shows the
                // new title and resets the time; Playing refreshes the whole UI; Paused starts the
                // blinking time; Stopped resets bar, time and buttons.
                String state = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.STATE");
                intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped:
                        if (progressBar == null)
                            progressBar = findViewById(R.id.seekbar);
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Redrawn after every state change, so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and updates both the bar and the time label.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When playback is stopped and the title is not already
                // no_track, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.dev.app.nawal.zoghbi.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without one the title stays.
                String message = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.ERROR_MESSAGE");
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
     * Reacts to the manager service's results. Loaded and expanded playlists replace the local
     * one, and an ERROR_EXPANDING status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service held no playlist or the same one is decided before the local
                // playlist is replaced, using the old playlist.
                boolean playlistsMatch = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistsMatch = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio469250_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The new playlist takes the stored repeat and shuffle modes, is synced with
                    // the service, shown, saved, and given to the service when the earlier check
                    // matched. The UI is then refreshed, and the blinker starts if that playlist
                    // is paused.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Try expanding it again
                expandPlaylist();

            } else if ("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as PLAYLIST_LOADED, without the save, because expandPlaylist
                // already asked for a save after expanding; refresh progress ends either way.
                boolean playlistsMatch = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistsMatch = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio469250_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is turned into a PlaylistStatus; only ERROR_EXPANDING changes
                // the UI here, by ending refresh progress.
                String value = intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Reconciles cache entries with the playlist and the playback state in the background, reads
     * the activity through its activity field, and returns whether anything changed. onPostExecute
     * redraws the list only for a change that was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio469250 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean stateChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enableAutoCache = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, and the
                    // current-track branch below does not run because playlistsMatch is false.
                    AudioItem currentItem = playlistsMatch ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled. Rows with no item are
                    // skipped, and only urls the cache tracks are changed.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.url;
                        boolean isSameTrack = audioItem.isSameTrack(currentItem);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.flagged) {
                                // Pinned entries lose their flag once the cached file is gone
                                if (!(enableAutoCache && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    stateChanged = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableAutoCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                stateChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries download only with auto-download enabled, and only
                            // for cacheable, non-live items. PLAYING or STREAMING entries that are
                            // not the current track of this playlist are marked STOPPED.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                    activity.audioCacheService.downloadFile(audioItem.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playlistsMatch || !isSameTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                stateChanged = true;
                            }
                        }

                        // The current track's entry takes STREAMING or PLAYING while playing and
                        // PAUSED when paused; in any other service state it is left as is.
                        if (playlistsMatch && isSameTrack) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, state);
                            stateChanged = true;
                        }
                    }

                } else {
                    // Without a service only the flag and downloaded states are reconciled. Pinned
                    // entries with an existing file and entries that are not DOWNLOADED are left
                    // alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.url;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.flagged) {
                                if (enableAutoCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(uri, false);

                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (enableAutoCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            stateChanged = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(stateChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cancellation is checked again here, since the loop may have finished just as the
            // task was cancelled.
            boolean stateChanged = (Boolean)result;
            if (!isCancelled() && stateChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The binder exposes the service through a reference. The UI is refreshed and the blinker
     * starts if this playlist is paused. A service with no playlist, or an empty one, is given
     * this one. If it already holds the same playlist, this activity adopts the service's instance
     * so both share its index and state.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                boolean playlistsMatch = false;
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    playlistsMatch = playlist.isSamePlaylist(audioServicePlaylist);
                }

                if (playlistsMatch) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // An auto-play request waiting for the service is honored here and consumed; an
                // explicit track wins over playing the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes, since the service may have reported
            // different ones.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference until a new
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at its current data file and loads this playlist's
     * cache file. On disconnect the bound flag and any pending cache load are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.load("Audio469250_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            pendingCacheLoad = null;
        }
    };
}
