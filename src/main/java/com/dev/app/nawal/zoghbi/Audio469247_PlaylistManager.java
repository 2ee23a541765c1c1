/*
 * Runs playlist work on the IntentService worker thread: load reads a playlist file and checks its
 * age, expand rebuilds the current playlist with tracks from four string-array resources, and save
 * writes the current playlist to a file. Each step records a PlaylistStatus in SharedPreferences
 * so static helpers can query progress from any context. Results go out as local broadcasts
 * carrying the filename, playlist id or status. The loaded or expanded playlist is kept in a
 * static field shared with other components and is also passed to AudioService. Cancel intents are
 * caught in onStartCommand, outside the queue, and flag the running loader or expander.
 */
package com.dev.app.nawal.zoghbi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469247_PlaylistManager
        extends IntentService {
    /**
     * Action names and broadcast names share this prefix, and getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX =
            "com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.";

    // Extras use a different prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.dev.app.nawal.zoghbi.PlaylistManager.";

    private static final String ACTION_BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    public static final String ACTION_BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String SHARED_PREFS_NAME =
            "com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager";

    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances: load and expand replace it, save reads it, and
     * other components reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the persisted status for this instance; broadcastError and the not-loaded broadcast
     * read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These volatile fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never reset in this class, so every load or expand this
     * instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio469247_PlaylistManager() {
        super("Audio469247_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio469247_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any readable file loads
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. When it is
     * cancelled, the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (this.playlistLoader != null) {
            try {
                // Taken before loading so the age compares the file timestamp with the moment the
                // request began.
                long time = System.currentTimeMillis();

                this.playlistLoader.load(this, filename);

                if ((this.playlistLoader.isCancelled()) ||
                        (this.playlistLoader.hasFailed())) {
                    if (this.playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // For example, with maxAge 86400000 and a timestamp three hours before time, age
                // is 10800000 and the playlist is FRESH; a timestamp one minute after time gives a
                // negative age and STALE.
                long age = time - this.playlistLoader.timestamp;

                // A positive max age rejects files that are older than it or dated in the future.
                if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                    playlist = this.playlistLoader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }

                // A stale file still yields a null result, which onHandleIntent reports as
                // PLAYLIST_NOT_LOADED with status STALE.
                setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key gives UNKNOWN; stored strings come only from setStatus via name(), so
        // valueOf finds a matching constant.
        if ((prefs != null) &&
                (prefs.contains(STATUS)))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is reported as ERROR_SAVING before any file is touched, and the
        // error broadcast may then carry no filename.
        boolean isBlank = (playlist == null) || (filename == null) || ("".equals(filename));

        if (isBlank) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to write and replaces any earlier loader, so onDestroy and
        // a cancel act on this save.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);

                // Reached only if save throws no IOException; the SAVED broadcast carries the
                // filename so receivers can match it to their request.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so once setStatus returns, the static status
                // queries in other components see the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Taken from the field, so it reflects the most recent setStatus call.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the instance field. They need no reference to
     * the service and report the last value written, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class goes through this manager, and onCreate runs before any
        // intent is handled, so it is set in time.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop pending file work unless a save is in progress.
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.playlistLoader != null) &&
                ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
            // Cancelling the loader means setting its state directly, here and in onStartCommand;
            // onHandleIntent checks isCancelled after loadPlaylist returns.
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader, a pending or running expander is cancelled whatever the status.
        if ((this.playlistExpander != null) &&
                ((this.playlistExpander.isPending()) ||
                        (this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, the max age defaults to 86400000 ms, one day;
                // createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                boolean isBlank = (filename == null) || ("".equals(filename));

                if (isBlank) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins over a successful load: even a playlist already handed to
                // AudioService is then reported as CANCELLED_LOADING and is not stored.
                if ((this.cancelled) ||
                        ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) ||
                        ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // The status here is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist, and
                // it travels in the broadcast.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    this.broadcastManager.sendBroadcast(notLoadedIntent);

                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    this.broadcastManager.sendBroadcast(loadedIntent);
                }

                return;
            }
            if (ACTION_EXPAND
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist kept by an earlier load or setCurrentPlaylist;
                // without one it fails at once with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // Each resource id defaults to 0 when its extra is absent, so callers need to
                // supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null one passes this check when the flag
                // is set, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, copies
                            // its description, category, author and artwork, then adds tracks from
                            // the four resource arrays.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.category = playlist.category;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.artwork = playlist.artwork;

                                newPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked after build so a cancel arriving during expansion discards the result
                // instead of publishing it.
                if ((this.playlistExpander != null) &&
                        (this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist. currentPlaylist is only replaced
                // below.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = newPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    this.broadcastManager.sendBroadcast(expandedIntent);
                }

                // Saving runs on the same worker thread after the EXPANDED broadcast, so receivers
                // see EXPANDED before SAVING and SAVED.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, fileName);
                }
            } else if (ACTION_SAVE
                    .equals(action)) {
                // Set before reading currentPlaylist; savePlaylist sets SAVING again or replaces
                // it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they are not queued behind running work.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // This runs on the main thread, so the flag and loader state can change while
            // onHandleIntent is mid-load or mid-expansion on the worker thread.
            this.cancelled = true;

            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed to super, which queues it like any other;
        // onHandleIntent matches no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
