/*
 * Runs playlist load, expand and save work on a background IntentService queue and reports each
 * outcome as an in-process broadcast. The intent action picks a branch in onHandleIntent. Load
 * reads a file through Playlist.PlaylistLoader and checks its age. Expand rebuilds the current
 * playlist with tracks from string-array resources, and save writes the current playlist back
 * through a loader. Progress is a PlaylistStatus that setStatus keeps both in a field and in
 * shared preferences, so the static query methods can read it without a service instance; a cancel
 * intent handled in onStartCommand flags the running loader or expander.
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

/**
 * Work intents are handled one at a time on a single worker thread, while onStartCommand and
 * onDestroy run on the main thread, so the fields both sides touch are volatile.
 */
public class Audio469244_PlaylistManager extends IntentService {


    /**
     * Every action string is built from this prefix, as are the broadcast actions below, and
     * getActionPrefix exposes it to other components.
     */
    private static final String ACTION_PREFIX =
        "com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = 
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = 
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_LOAD =
        ACTION_PREFIX + "action.CANCEL";


    /**
     * These keys serve both as extras read from incoming intents and as extras put on outgoing
     * broadcasts; this prefix leaves out the Audio469244 segment used by the action prefix.
     */
    private static final String EXTRA_PREFIX =
        "com.dev.app.nawal.zoghbi.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Name of the private preferences file; PREF_STATUS inside it holds the enum name last written
     * by setStatus.
     */
    private static final String PREFERENCES =
        "com.dev.app.nawal.zoghbi.Audio469244.PlaylistManager";
    private static final String PREF_STATUS =
        "STATUS";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    public static final String BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Static, so it is shared by every instance in the process; it is replaced by a successful
     * load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the worker thread and cancelled from the main thread; playlistLoader holds the loader
     * for a load or for a save, whichever ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent, and it then stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    public Audio469244_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Audio469244_PlaylistManager");
    }

    /**
     * Creates an Intent that sends a LOAD command to this service.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
        Intent intent = new Intent(
            ACTION_LOAD_PLAYLIST, null,
            context, Audio469244_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so loads started with this
        // intent never end as STALE; the one-day default in onHandleIntent applies only when this
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads playlist from disk.
     *
     * @param filename Playlist file name.
     *
     * @param maxAgeMilliSecs Maximum age of playlist.
     *
     * @return loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {   
        // A new loader is made for each call and kept in the field so onStartCommand and onDestroy
        // can mark it cancelled while load is running.
        playlistLoader = new Playlist.PlaylistLoader();       
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // began rather than after the file read.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // If the loader is cancelled, status is left at LOADING and null is returned.
                if (!playlistLoader.isCancelled()
                    && !playlistLoader.hasFailed())
                {
                    // Example: with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before
                    // now, ageMillis is 90000000, which is over the limit, so the status becomes
                    // STALE and null is returned. A timestamp later than now gives a negative age
                    // and is also STALE.
                    long ageMillis = currentTimeMillis - playlistLoader.timestamp;

                    // Check playlist age.
                    if (maxAgeMilliSecs > 0L 
                        && (ageMillis < 0L 
                            || ageMillis > maxAgeMilliSecs)) 
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null covers stale, not found, failed and cancelled loads; the caller tells them apart by
        // the status and the cancel flags.
        return playlist;
    }

    /**
     * Gets playlist manager action prefix.
     */
    public static String getActionPrefix() 
    {
        return ACTION_PREFIX;
    }

    /**
     * Sets current playlist.
     *
     * @see Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }

    /**
     * Gets playlist manager status.
     *
     * @see PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {      
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Check preferences for status.

        SharedPreferences preferences = 
            contextWrapper.getSharedPreferences(
                PREFERENCES, MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // The status is read from preferences rather than from an instance field, so callers
            // without a service instance still see the last stored value. The string is the enum
            // name written by setStatus, which valueOf maps back.
            status = PlaylistStatus.valueOf(preferences.getString(
                PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Gets current playlist.
     *
     * @see Playlist
     */
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }

    /**
     * Checks playlist expanding status.
     *
     * @return true if playlist is expanding, false if not.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) 
    {   
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;        
    }

    /**
     * Checks playlist loading status.
     *
     * @param contextWrapper ContextWrapper containing preferences.
     *
     * @return true if playlist is loading or expanding, false if not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;        
    }

    /**
     * Checks playlist saving status.
     *
     * @return true if playlist is saving or expanding, false if not.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets up PlaylistManager.
     */
    @Override
    public void onCreate() 
    {
        super.onCreate();

        // Every broadcast in this class goes through this manager, which is created here before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any running workers.
     */
    @Override
    public void onDestroy()
    {
        // The loader is left alone while SAVING because the field then holds the loader that is
        // writing the playlist, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING
            && playlistLoader != null 
            && (playlistLoader.isPending() 
                || playlistLoader.isRunning()))
        {
            // Marks the loader cancelled by setting its state directly, the same way
            // onStartCommand does.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null
            && (playlistExpander.isPending()
                || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles actions received via Intents.
     *
     * @see IntentService
     */

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // A null intent is ignored.
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // The status is set before the extras are read, so a missing filename moves it
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                // Load playlist; defaults to a maximum age of one day.

                final String filename =  
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked first, so a playlist returned by a loader that was
                    // cancelled is still dropped. The expander check covers an expander left by an
                    // earlier expand in this instance.
                    if (cancelled
                        || (playlistLoader != null
                            && playlistLoader.isCancelled())
                        || (this.playlistExpander != null
                            && this.playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError sends the current status, so setStatus has to run before
                        // it.
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent;

                        if (playlist != null) {
                            // Loaded playlist.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only on success; a failed or stale load
                            // keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                                     playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = 
                            new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached for a null or empty filename; the error broadcast then carries no
                    // filename when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand playlist.
                playlist = currentPlaylist;
                final String id;
                Playlist expandedPlaylist = null;

                // Expansion needs a playlist already loaded. With none, the status is
                // ERROR_EXPANDING and the error broadcast carries neither filename nor id.
                if (playlist != null) {
                    String filename = null;

                    id = playlist.id;
                    boolean saveAfterExpanding = false;
                    // The resource ids default to 0 when the extra is absent; each must name a
                    // string-array resource for getStringArray below.
                    final int filesResId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId =
                        intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this check; if saving is then requested,
                    // savePlaylist rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived earlier ends the expand before any resources are read,
                    // with CANCELLED_EXPANDING and the playlist id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);

                            expandedPlaylist = null;

                            if (playlistExpander != null) {
                                // The four arrays are handed to addTracks as read, and the
                                // expander decides how they line up into tracks.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);

                                // The created and modified times, name and unfetched titles are
                                // copied from the current playlist so the expanded playlist keeps
                                // them.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.createdMillis = playlist.createdMillis;
                                expander.modifiedMillis = playlist.modifiedMillis;
                                expander.playlistName = playlist.playlistName;
                                expander.unfetchedTitles = playlist.unfetchedTitles;

                                expandedPlaylist = expander
                                    .addTracks(
                                    files, 
                                    titles,
                                    descriptions,
                                    trackTypes)
                                    .build();
                            }
                        }
                    }

                    // A cancel that reaches the expander during addTracks or build is checked
                    // before the built playlist is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist is stored before the broadcast is sent, so
                            // receivers of EXPANDED already find it through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread, moving the status on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current; if there is none, or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                    currentPlaylist, 
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_LOAD.equals(action)) {
                // Cancel loading or expanding playlist.
                // Handled by onStartCommand().
            }
        }
    }

    /**
     * Saves playlist to disk.
     *
     * @param playlist Playlist to save.
     *
     * @param filename Filename of playlist on disk.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;

        if (playlist != null 
            && filename != null 
            && !"".equals(filename)) 
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the given playlist for writing and takes over the playlistLoader
            // field, which is why onDestroy checks for SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                     Intent broadcastIntent = new Intent();
                     
                     broadcastIntent
                         .setAction(BROADCAST_PLAYLIST_SAVED);
                     broadcastIntent
                         .addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent
                         .putExtra(EXTRA_FILENAME, filename);
     
                     // SAVED is broadcast only after save returns without throwing.
                     broadcastManager.sendBroadcast(broadcastIntent);
 
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        else {
            error = true;
        }

        // Bad input and an IOException both end here, giving one ERROR_SAVING broadcast that
        // carries the filename when it is set.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Handles commands sent via Intents.
     *
     * @see IntentService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // reaches running work at once instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL_LOAD.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                   playlistExpander.cancel();
                }

                // Stopping the service also leads to onDestroy, which repeats the cancellation
                // checks.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** 
     * Sets playlist manager status. 
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first because broadcastError and the NOT_LOADED broadcast read it
        // from this instance.
        this.status = status;

        // Save status in preferences.

        SharedPreferences preferences = 
            getSharedPreferences(
                PREFERENCES, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows and getStatus already sees it.
                editor.commit();
            }
        }
    }

    /** 
     * Broadcasts error message.
     *
     * @param filename Name of playlist file.
     */
    private void broadcastError(String filename, String playlistId) 
    {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, which is why each caller sets the
        // error status first.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Load and save errors pass a filename and expand errors pass a playlist id; null values
        // are left out of the broadcast.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
