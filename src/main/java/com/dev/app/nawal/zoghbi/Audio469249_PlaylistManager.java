/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome goes out as an app-local broadcast and as a PlaylistStatus kept in private
 * SharedPreferences, which other components read through getStatus and the is* helpers. A load
 * reads a saved playlist through Playlist.PlaylistLoader and can reject it as stale by age. An
 * expand rebuilds currentPlaylist with tracks from four string-array resources and may then save
 * it, while a save writes currentPlaylist through the loader. The static currentPlaylist carries a
 * load or expand result into later requests, and a CANCEL intent is caught on the main thread in
 * onStartCommand.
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

public class Audio469249_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent dispatches on; createLoadIntent builds LOAD requests, and CANCEL
     * is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager.action.CANCEL";

    /**
     * Keys used on incoming request intents and on outgoing broadcasts; FILENAME, PLAYLIST_ID and
     * STATUS are the ones put on broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Also the base of every broadcast action sent here, in the form PREF_NAME +
     * ".broadcast.<EVENT>".
     */
    private static final String PREF_NAME = "com.dev.app.nawal.zoghbi.Audio469249.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance; it is written by a successful load or expand
     * and read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader created by the latest load or save, so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts report this copy, not the
     * stored preference.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * Receivers can build action names as getPackagePrefix() + "broadcast.PLAYLIST_LOADED" and so
     * on, matching the actions sent below.
     */
    public static final String getPackagePrefix() {
        return PREF_NAME + ".";
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist whatever its timestamp.
     */
    static final Intent createLoadIntent(final Context context, final String sourceFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio469249_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sourceFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio469249_PlaylistManager() {
        // The name goes to IntentService, which uses it for its worker thread.
        super("Audio469249_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // commit() writes synchronously, so getStatus in another component sees the new value as
        // soon as this returns.
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREF_STATUS, newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than the field, so it works from any Context without a
     * running service; an absent key gives UNKNOWN, and the stored name() from setStatus maps back
     * through valueOf.
     */
    static final PlaylistStatus getStatus(final ContextWrapper context) {
        final PlaylistStatus DEFAULT = PlaylistStatus.UNKNOWN;
        PlaylistStatus retval = DEFAULT;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                retval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, DEFAULT.name()));
            }
        }
        return (retval);
    }

    /**
     * EXPANDING counts both as loading here and as saving in isSaving, since an expand may end in
     * a save.
     */
    static final boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static final boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static final boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Callers set the failing status first, because the broadcast reports the current field under
     * EXTRA_STATUS; filename and playlist id are attached only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(PREF_NAME + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on stale, missing, unreadable, cancelled or failed reads. All but cancelled
     * reads change the status; a cancelled read leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        storage = new Playlist.PlaylistLoader();
        Playlist retval = null;

        if (storage != null) {
            try {
                // Taking the time before the read measures age from when loading began.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {

                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000, above the limit, so the result is STALE; a timestamp after now
                    // gives a negative age, which is also stale.
                    long age = now - storage.timestamp;

                    // a non-positive maximum age accepts the saved playlist however old it is
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {

                        retval = null;
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        retval = storage.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(retval);
                    }

                } else {
                    retval = null;
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }

            } catch (final FileNotFoundException e) {
                // Caught before its superclass IOException so that a missing file is reported
                // apart as NOT_FOUND.
                retval = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                retval = null;
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (retval);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent reaches onHandleIntent, so every broadcast has a
        // manager; LocalBroadcastManager keeps them inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is not marked cancelled here, so the write can finish; otherwise a
        // pending or running loader and expander are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if ((storage.isPending()) || (storage.isRunning())) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isPending()) || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before validation, so pollers see the request even when it fails
                // at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, one day; createLoadIntent sends 0,
                // which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails without reading anything; the error broadcast
                // carries the filename only when it is non-null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancel during the read is
                    // reported as CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if ((cancelled) || ((storage != null && storage.isCancelled())) || ((expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PREF_NAME + ".broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by an uncancelled, successful load.
                            currentPlaylist = loadedPlaylist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PREF_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist retval = null;
                // Expansion starts from what an earlier load or expand left in currentPlaylist;
                // with none it fails as ERROR_EXPANDING and no ids.
                final Playlist origPlaylist = currentPlaylist;

                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;

                    // Each resource id is 0 when its extra is absent; the four arrays are passed
                    // together to addTracks.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrips_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveLoc = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty saveLoc turns the save off, while a null saveLoc passes this test
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(saveLoc) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // At this point only the service-level flag can show a cancel, since this
                    // request's expander has not been created yet.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else {
                        final Playlist playlist = origPlaylist;
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                final String[] files = res.getStringArray(files_res_id);
                                final String[] titles = res.getStringArray(titles_res_id);
                                final String[] descriptions = res.getStringArray(descrips_res_id);
                                final String[] trackTypes = res.getStringArray(types_res_id);

                                // Metadata other than id and name, which went to the constructor,
                                // is copied so the expanded playlist keeps it.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;

                                retval = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build is reported in place of the result.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (retval != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(retval);

                        if (retval != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PREF_NAME + ".broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = retval;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, retval.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast and moves status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(retval, saveLoc);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename becomes
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Shared by the SAVE action and save-after-expand; bad input broadcasts an error and
        // writes nothing.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // storage now refers to a saving loader, which onDestroy leaves alone while status is
            // SAVING.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
            } else {
                try {
                    // SAVED and its broadcast follow only when save returns without throwing.
                    storage.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(PREF_NAME + ".broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);

                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService handles queued intents one at a time, so a CANCEL handled in
        // onHandleIntent would wait behind the work it should stop; here on the main thread it
        // flags the current loader and expander at once.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which also cancels an expander still pending or
            // running.
            stopSelf();
        }

        // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
