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

/**
 * This service manages Playlists:
 * load, save and expand.
 * This service also provides access to the "current" Playlist object.
 * A Service (vs. an Activity) is used because loading and
 * expanding a full playlist is expected to take a relatively *long*
 * time, and they would go better in the background...
 */
public class Audio469250_PlaylistManager extends IntentService {

    /**
     * Actions this Service can satisfy requests for.
     */
    private static final String ACTION_LOAD =
            "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.action.CANCEL";


    /**
     * Broadcasts we use to notify applications of our operations
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.broadcast.ERROR";

    /**
     * extras we use in intents
     */
    private static final String EXTRA_FILENAME =
            "com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dev.app.nawal.zoghbi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS";

    public Audio469250_PlaylistManager() {
        super("Audio469250_PlaylistManager");
    }

    // *********** Static helper methods ***********

    /**
     * Creates a standard intent to utilize this service to load
     * a playlist.
     *
     * @param c        Context of the sending component.
     * @param filename Filename to load playlist from.
     * @return New intent
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c,
                Audio469250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the staleness check in loadPlaylist().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sets the shared, in-memory playlist
     *
     * @param p The new current, shared instance of the Playlist object this
     *          service manages.
     */
    static void setCurrentPlaylist(final Playlist p) {
        sharedPlaylist = p;
    }

    /**
     * Gets the "prefix" for all actions broadcast by this service
     *
     * @return String  This constant has the "stub" pattern used to
     * compose Actions this class broadcasts.
     */
    public static String getActionPrefix() {
        // Actions and broadcasts share this prefix. The EXTRA_ keys use a different one.
        return "com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager.";
    }

    /**
     * Gets the current, shared instance of the Playlist object this
     * service manages. This is for "read-only" use only!
     *
     * @return The current, shared instance of the Playlist object this
     * service manages. ATTN: USE WITH CARE. The playlist's state is only
     * guaranteed to be consistent when the service is in an "idle" state,
     * that is, when no EXPANDING, SAVING or LOADING operations are in
     * progress.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns whether this service is currently EXPANDING a Playlist
     *
     * @param c Context of the caller.
     * @return Whether this service is currently EXPANDING a Playlist
     */
    static boolean isExpanding(final ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether this service is currently LOADING or EXPANDING Playlist
     *
     * @param c Context of the caller.
     * @return Whether this service is currently LOADING or EXPANDING a Playlist
     */
    static boolean isLoading(final ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether this service is currently SAVING or EXPANDING Playlist
     *
     * @param c Context of the caller.
     * @return Whether this service is currently SAVING or EXPANDING a Playlist
     */
    static boolean isSaving(final ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING also counts as saving, since an expansion may end with a save.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the status of this service
     *
     * @return The Status of the service.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The status is kept in shared preferences, so components without a reference to this
        // service instance can still read it.
        SharedPreferences prefs =
                c.getSharedPreferences("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf() throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant, for example after one is renamed.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Statically-stored, in-memory instance of the current Playlist
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Saves the playlist to internal storage
     */
    private void savePlaylist(final Playlist p, final String filename) {
        boolean success = false;

        // A null or empty filename, or no playlist, skips the save and reports ERROR_SAVING below.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save replaces store, so a later CANCEL or onDestroy() acts on this save and not
            // on an earlier load.
            store = new Playlist.PlaylistLoader(p);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                return;
            }
        } // else invalid parameters

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the status internally so that it can be read from PlaylistManager
     *
     * @param newStatus The new status of this service
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences("com.dev.app.nawal.zoghbi.Audio469250.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the status is stored before the next step
                // runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status currently held, so setStatus() must be called before this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Internal state
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // *** Things relevant to Loading ***
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader store;

    /**
     * Loads the requested playlist from file.
     *
     * @param filename  Filename to load the playlist from.
     * @param maxAge    Maximum age in milliseconds of the stored playlist;
     *                  older playlists are marked STALE and not loaded.
     *                  Values of 0 or less disable the check.
     * @return The Playlist object that results from loading,
     * or NULL if the operation failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the time the load itself takes does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);

                // A cancel leaves the status as it was before the load; the caller decides what
                // to broadcast.
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if ( store.isCancelled() || store.hasFailed() ) {
                    // Not gone (or not gone far enough) with loading....
                    return null;
                }

                long diff = now - store.timestamp;
                // A negative diff means the stored timestamp is later than now, and that is
                // treated as stale too. Example: with maxAge 86400000 and a playlist saved 25
                // hours ago, diff is 90000000, so it is marked STALE and null is returned. The
                // caller then broadcasts PLAYLIST_NOT_LOADED with status STALE.
                if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before it becomes the shared
                    // instance in onHandleIntent().
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    // *** Things relevant to Expanding ***
    private volatile Playlist.PlaylistExpander expander;

    // *********** Service Lifecycle Methods ***********

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this app's process, so only receivers registered with
        // LocalBroadcastManager get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Make sure to clean up after any pending loads or expansions:
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning()) ) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // *********** Methods used to handle actions from Intent queue ***********

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24-hour limit (86400000 ms). createLoadIntent() always
                // sends 0, which turns the check off.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared instance is set before sendBroadcast(), so receivers
                            // calling getCurrentPlaylist() see the loaded playlist.
                            sharedPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                // END LOAD
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = sharedPlaylist;
                String playlistId = null;

                if (p != null) {
                    playlistId = p.id;
                    // Resource ids of the string arrays the playlist is
                    // expanded with
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, since "".equals(null) is false.
                    // savePlaylist() then rejects it and broadcasts ERROR_SAVING.
                    boolean alsoSave =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist result = null;

                    // Expand the playlist. Note CAREFULLY that at this point,
                    // the expanded playlist instance is "private" --
                    // AudioService hasn't been told about it yet.

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] filenames =
                                        res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descResId);
                                String[] trackTypes =
                                        res.getStringArray(typesResId);

                                // The playback state is copied so the expanded playlist resumes at
                                // the same track and position, with the same shuffle and repeat
                                // settings.
                                expander.currentIndex = p.currentIndex;
                                expander.shuffleMode = p.shuffleMode;
                                expander.currentPosition = p.currentPosition;
                                expander.repeatMode = p.repeatMode;

                                result = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                            // No else -- will be handled in the "if null" branch
                        }
                    }

                    // Cancellation wins over a returned result, just as it does for LOAD.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Now that the expanded playlist is in place,
                        // tell AudioService about it.
                        AudioService.onPlaylistExpanded(result);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared instance is replaced before sendBroadcast(), so receivers
                        // calling getCurrentPlaylist() see the expanded playlist.
                        sharedPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                        if (alsoSave) {
                            // The status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING. PLAYLIST_EXPANDED has already been sent at this point.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                // END EXPAND
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again only when its arguments are valid. If they are
                // not, this value is replaced by ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist p = sharedPlaylist;
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
                // END SAVE
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here so that a CANCEL can take effect while another
            // operation is in progress.
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent() may be busy on the worker
                // thread. That is why cancelled, store and expander are volatile.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping here destroys the service, and onDestroy() cancels any loader or
                // expander still pending or running. The cancelled flag stays true for the life of
                // this instance, so a LOAD or EXPAND still queued behind the CANCEL reports a
                // cancellation.
                stopSelf();
            }
        }

        // It needs to be here, too, even though intents are being queued up,
        // because there are separate onStartCommand() callbacks for each
        // individual intent, and calls to super ensure the intent gets queued
        // AND its processing in onHandleIntent gets deferred.
        return super.onStartCommand(intent, flags, startId);
    }

}
