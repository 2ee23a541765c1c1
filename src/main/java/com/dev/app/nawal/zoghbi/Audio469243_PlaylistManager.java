/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. The current status is kept in a
 * volatile field and also persisted to a private SharedPreferences file, so other components can
 * read it through the static helpers without a reference to the service. A loaded or expanded
 * playlist is published in the static currentPlaylist, which SAVE and EXPAND then read as their
 * input. CANCEL is acted on in onStartCommand on the main thread, where it flags the worker and
 * cancels the active loader or expander.
 */
package com.dev.app.nawal.zoghbi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.nawal.zoghbi.Playlist.PlaylistExpander;
import com.dev.app.nawal.zoghbi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469243_PlaylistManager extends IntentService {
    public Audio469243_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio469243_PlaylistManager");
    }

    /**
     * Only the action and broadcast names below are built from this prefix; the extra keys use
     * their own literal prefix.
     */
    public static String getActionPrefix() {
        return "com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager.";
    }

    /**
     * Key inside PREFS_FILE whose value is a PlaylistStatus constant name.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Replaced by each loadPlaylist and savePlaylist call, so it always refers to the most recent
     * load or save; volatile because the main thread reads it in onStartCommand and onDestroy.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so any later LOAD or EXPAND handled by this
     * service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared with package callers and outlives a single service instance within
     * the process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static final String PREFS_FILE = "com.dev.app.nawal.zoghbi.Audio469243.PlaylistManager";


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an EXPAND can end
     * in a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Called only from the worker-thread paths; commit writes synchronously, so the stored status
     * is updated before the caller sends its broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it is ready before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the file write can finish;
        // otherwise a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An unfinished expansion is cancelled whatever the status is.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent takes intents in order, so a queued CANCEL would only be seen after the
        // current work finishes; handling it here lets it reach the work in progress.
        if ((intent != null) && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // A null or empty path is reported as ERROR_LOADING; a null path also leaves
                // FILENAME out of the error broadcast.
                final String path = intent.getStringExtra(FILENAME);
                // max 24 hrs:
                final long maxAgeMilliseconds = intent.getLongExtra
                        (MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms; createLoadIntent passes 0, which turns the age check off.
                Playlist newPlaylist = null;
                if ((path == null) || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    newPlaylist = loadPlaylist(path, maxAgeMilliseconds);
                    // Cancellation is checked after loading, and it also catches an expander left
                    // cancelled by an earlier EXPAND in this service instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers can read it
                            // with getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(FILENAME, path);
                            broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loading returned nothing without a cancellation; the STATUS
                        // extra says why, for example NOT_FOUND or STALE.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                // Saves whatever playlist is current at this moment; when there is none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = currentPlaylist;
                final Playlist fullPlaylist;
                boolean saveAfterExpanding = false;
                if (originalPlaylist != null) {
                    // The id is captured now so that error broadcasts can name the playlist even
                    // after an expansion fails.
                    final String originalId = originalPlaylist.id;
                    Resources res = getResources();
                    // All four resource ids must be supplied: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filenameArrayResourceId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titleArrayResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionArrayResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypeArrayResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // The flag is read unless the filename is exactly empty; a missing filename
                    // with the flag set ends in ERROR_SAVING from savePlaylist.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra
                                (SAVE_AFTER_EXPANDING, false);
                    }
                    // An earlier CANCEL stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                final String[] originalFilenames = res.getStringArray(filenameArrayResourceId);
                                final String[] originalTitles = res.getStringArray(titleArrayResourceId);
                                final String[] originalDescriptions = res.getStringArray(descriptionArrayResourceId);
                                final String[] originalTrackTypes = res.getStringArray(trackTypeArrayResourceId);
                                // The metadata is copied from the original because the expander is
                                // given only its id and name.
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;
                                expander.artwork = originalPlaylist.artwork;
                                fullPlaylist = expander.addTracks(originalFilenames, originalTitles, originalDescriptions, originalTrackTypes).build();
                            } else {
                                fullPlaylist = null;
                            }
                        } else {
                            fullPlaylist = null;
                        }
                    } else {
                        fullPlaylist = null;
                    }
                    // A cancel that arrives during addTracks or build is detected here, and the
                    // result is then discarded.
                    if (((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }
                    if (fullPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);


                        // AudioService gets the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(fullPlaylist);


                        if ((fullPlaylist != null) && (intent != null)) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the original only after AudioService
                            // has been told about it.
                            currentPlaylist = fullPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID, fullPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // With a save, the status moves EXPANDED, then SAVING, then SAVED or
                        // ERROR_SAVING, each step persisted.
                        if (saveAfterExpanding) {
                            savePlaylist(fullPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    // EXPAND needs a current playlist, normally from an earlier LOAD.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (CANCEL.equals(action)) {
                // do nothing
            }
        }
    }


    /**
     * BROADCAST METHODS:
     */


    private void broadcastError(String path, String playlistId) {
        // The extras are added only when non-null, so receivers must allow either FILENAME or
        // PLAYLIST_ID to be absent.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (path != null) {
            broadcastIntent.putExtra(FILENAME, path);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * LOADING/SAVING METHODS:
     */


    private Playlist loadPlaylist(String filepath, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();

                loader.load(this, filepath);

                // A cancel leaves status as it was, normally LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // Example: a timestamp one hour old gives 3,600,000 ms, below the 86,400,000
                // default, so the playlist is fresh; a timestamp in the future gives a negative
                // age, and that is treated as stale too.
                long ageMilliseconds = now - loader.timestamp;

                // A maxAgeMilliseconds of 0 or less skips the staleness test completely.
                if ((maxAgeMilliseconds > 0) && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the load before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be told apart as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * An empty or missing path, or no playlist, is reported as an error broadcast instead of
     * reaching the loader.
     */
    private void savePlaylist(Playlist playlist, String filepath) {
        if ((playlist == null) || (filepath == null) || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The shared loader field now holds the save; onDestroy does not cancel it while the
            // status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filepath);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME, filepath);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filepath, null);
            }
        }
    }

    /**
     * Extra keys are shared between request intents and broadcasts; FILENAME and PLAYLIST_ID
     * appear in both directions.
     */
    static final String STATUS = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.PLAYLIST_ID";
    static final String MAX_AGE_MILLISECS = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String FILENAME = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME";
    static final String FILES_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    static final String LOAD = getActionPrefix() + "action.LOAD";
    static final String EXPAND = getActionPrefix() + "action.EXPAND";
    static final String SAVE = getActionPrefix() + "action.SAVE";
    static final String CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so they reach only receivers
     * registered in this process.
     */
    static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Builds an explicit intent for this service with a max age of 0, so the playlist is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String path) {
        final Intent intent = new Intent(LOAD, null, context, Audio469243_PlaylistManager.class);
        intent.putExtra(FILENAME, path);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
