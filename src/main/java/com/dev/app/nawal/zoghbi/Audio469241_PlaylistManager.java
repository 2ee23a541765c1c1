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
 * Requests run one at a time on a single worker thread in onHandleIntent(), while onStartCommand()
 * runs on the main thread. That split is how a CANCEL can reach a task that is still running. The
 * status is also stored in private preferences, so the static helpers can query it without an
 * instance.
 */
public class Audio469241_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast string starts with this prefix, because ACTION_BASE and
     * BROADCAST_BASE extend it. Extra keys use EXTRA_BASE, which does not start with it.
     */
    private static final String BROADCAST_PREFIX =
        "com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.";
    /**
     * The preferences file is written by setStatus() and read by readStatus(). Both must use this
     * name and the key "STATUS".
     */
    private static final String PREFERENCE_NAME =
        "com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager";
    private static final String ACTION_BASE = "com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.action.";
    private static final String BROADCAST_BASE = "com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.";
    private static final String EXTRA_BASE = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.";

    /************************************************************************/
    /* Client notification actions.                                          */
    /************************************************************************/
    /**
     * Indicates that an operation has failed and the reason
     * for the failure is contained in the {@link #EXTRA_STATUS} extra.
     * <p>
     * The {@link #EXTRA_PLAYLIST_ID} extra, if present, will indicate the
     * ID of the playlist involved.
     * <p>
     * The {@link #EXTRA_FILENAME} extra, if present, will indicate the
     * name of the file involved.
     *
     * @hide
     */
    static final String ACTION_ERROR =
        BROADCAST_BASE + "ERROR";

    /**
     * Indicates that the playlist has been saved and will be accompanied by
     * a {@link #EXTRA_FILENAME} extra containing the name of the file that
     * was written.
     *
     * @hide
     */
    public static final String ACTION_PLAYLIST_SAVED =
        BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * Indicates that the playlist has been loaded and will be accompanied by
     * a {@link #EXTRA_PLAYLIST_ID} extra containing the ID of the playlist
     * that has been loaded.
     *
     * @hide
     */
    public static final String ACTION_PLAYLIST_LOADED =
        BROADCAST_BASE + "PLAYLIST_LOADED";

    /**
     * Indicates that the playlist has NOT been loaded and will be accompanied by
     * a {@link #EXTRA_STATUS} extra, which will indicate the reason for the
     * failure.  A {@link #EXTRA_FILENAME} extra containing the filename that
     * was being loaded will also be included.
     *
     * @hide
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Indicates that the playlist has been expanded and will be accompanied by
     * a {@link #EXTRA_PLAYLIST_ID} extra containing the ID of the playlist
     * that was expanded.
     *
     * @hide
     */
    static final String ACTION_PLAYLIST_EXPANDED =
        BROADCAST_BASE + "PLAYLIST_EXPANDED";
    /************************************************************************/
    /************************************************************************/



    /**
     * Extra containing the playlist ID associated with an
     * {@link #ACTION_PLAYLIST_LOADED}, {@link #ACTION_PLAYLIST_EXPANDED}
     * or {@link #ACTION_ERROR} broadcast.
     *
     * @hide
     */
    static final String EXTRA_PLAYLIST_ID =
        EXTRA_BASE + "PLAYLIST_ID";

    /**
     * Extra containing the name of the playlist file associated with a
     * request or with a {@link #ACTION_ERROR}, {@link #ACTION_PLAYLIST_SAVED},
     * {@link #ACTION_PLAYLIST_LOADED} or {@link #ACTION_PLAYLIST_NOT_LOADED}
     * broadcast.
     *
     * @hide
     */
    public static final String EXTRA_FILENAME =
        EXTRA_BASE + "FILENAME";

    /**
     * Extra containing the playlist status associated with an
     * {@link #ACTION_ERROR} or {@link #ACTION_PLAYLIST_NOT_LOADED} broadcast.
     *
     * @hide
     */
    public static final String EXTRA_STATUS =
        EXTRA_BASE + "STATUS";

    /**
     * This is static so it outlives each service instance and can be read through
     * getCurrentPlaylist(). LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand() writes them on the main thread while
     * onHandleIntent() reads them on the worker thread. Once cancelled is set, it is never cleared
     * in this instance.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError() also reads this field for EXTRA_STATUS, so it must be set before an error
     * is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;



    //==========================================================================
    //  Methods
    //--------------------------------------------------------------------------

    /**
     * Constructs a new instance.
     */
    public Audio469241_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio469241_PlaylistManager");
    }


    //--------------------------------------------------------------------------
    /**
     * Creates an {@link Intent} that contains the given filename.
     *
     * @param   context     A {@link Context} that will be used if it
     *                      becomes necessary to start a service
     *                      associated with the created intent.
     * @param   filename    The filename of the playlist to be loaded.
     *
     * @return  The newly-created {@link Intent}.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit class routes the intent to this service. The zero max age set below accepts
        // a file of any age, whereas a LOAD without that extra defaults to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                    Audio469241_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        //  Handle any age as acceptable.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }


    //--------------------------------------------------------------------------
    /**
     * Loads the playlist data from the specified file.
     *
     * @param filename      The name of the playlist file to be loaded.
     * @param maxAge        The maximum age, in milliseconds, of an
     *                      acceptable playlist.  A value of zero or
     *                      less accepts a playlist of any age.
     *
     * @return  The loaded playlist, or null if the playlist could not
     *          be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // The result is null whenever the file is not accepted: not found, a read error,
        // cancelled, failed, or stale.
        Playlist playlist = null;
        // This local shadows the field and is set only by the catch blocks, so it is applied once
        // after the try.
        PlaylistStatus status = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // The time is taken before load() so that the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                // A load that is cancelled without an exception sets no status here and returns
                // null. The stored status stays LOADING, as set by onHandleIntent().
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    //  Validate the age of the playlist file.  If it is too
                    //  old, we will not use it.
                    long fileAge = now - this.loader.timestamp;
                    // Example: with maxAge 86,400,000 (one day), a timestamp 2 hours old gives
                    // fileAge 7,200,000 and is accepted. A timestamp 25 hours old gives 90,000,000
                    // and is STALE. A timestamp later than now gives a negative age, which is
                    // stale unless maxAge <= 0.
                    if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge)))
                    {
                        // Only an accepted file sets FRESH and notifies AudioService. Making it
                        // current is left to the caller.
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus (PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded (playlist);
                    }
                    else
                    {
                        // For a stale file the method returns null, and the caller broadcasts
                        // NOT_LOADED with STALE.
                        this.setStatus (PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.hasFailed())
                {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (@SuppressWarnings("unused") FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // Otherwise a missing file would be reported as ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace ();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null)
            {
                this.setStatus (status);
            }
        }

        return (playlist);
    }


    //--------------------------------------------------------------------------
    /**
     * Returns the status of the Playlist Manager based on data read from
     * the application's private preferences file.
     *
     * @param contextWrapper    A {@link ContextWrapper} instance
     *                          used to access the preferences.
     *
     * @return  The status of the Playlist Manager.
     *
     * @hide
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // The result is UNKNOWN when the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
            contextWrapper.getSharedPreferences (
                PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains ("STATUS"))
            {
                // setStatus() always writes the stored value from status.name(), so valueOf() maps
                // it back. Renaming a PlaylistStatus constant would make an older stored value
                // throw here.
                status =
                    PlaylistStatus.valueOf (
                        preferences.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
            }
        }

        return (status);
    }


    //--------------------------------------------------------------------------
    /**
     * Returns the prefix used with the actions and broadcasts of the
     * Playlist Manager.
     *
     * @return  The broadcast Intent prefix.
     */
    public static String getBroadcastPrefix()
    {
        return (BROADCAST_PREFIX);
    }


    //--------------------------------------------------------------------------
    /**
     * Sets the current playlist.
     *
     * @param currentPlaylist   The playlist that is now the current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio469241_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    //--------------------------------------------------------------------------
    /**
     * Saves the Playlist to the specified file.
     *
     * @param playlist  The playlist to be saved.
     * @param filename  The name of the file to which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist, or a null or empty filename, reports ERROR_SAVING without touching
        // any file.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            //  Notify our caller that there's a problem.
            this.setStatus (PlaylistStatus.ERROR_SAVING);
            // filename may be null here, in which case broadcastError() leaves out EXTRA_FILENAME.
            this.broadcastError (filename, null);
        }
        else
        {
            // The status stays SAVING while the file is written, and onDestroy() leaves the loader
            // alone in that state.
            this.setStatus (PlaylistStatus.SAVING);

            // The loader field is reused for saving, so a CANCEL during a save also marks this
            // loader CANCELLED.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);

                    // SAVED is set only after save() returns without an IOException.
                    this.setStatus (PlaylistStatus.SAVED);

                    //  Notify the client that we have saved the playlist.
                    Intent intent = new Intent ();
                    intent.setAction (ACTION_PLAYLIST_SAVED);
                    // Every broadcast carries CATEGORY_DEFAULT. A receiver's IntentFilter must
                    // list that category or the intent will not match.
                    intent.addCategory (Intent.CATEGORY_DEFAULT);
                    intent.putExtra (EXTRA_FILENAME, filename);

                    // LocalBroadcastManager delivers only to receivers in this process.
                    this.broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace ();
                    this.setStatus (PlaylistStatus.ERROR_SAVING);
                    this.broadcastError (filename, null);
                }
            }
        }
    }


    //--------------------------------------------------------------------------
    /**
     * Stores the status in a place where other components can access it.
     *
     * @param status    The new status to be set.
     */
    private void setStatus(PlaylistStatus status)
    {
        //  Set this in the instance variable first.
        this.status = status;

        //  If possible, also store it in the preferences so that it can
        //  be read with readStatus().
        SharedPreferences preferences =
            this.getSharedPreferences (PREFERENCE_NAME,
                                       Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit ();
            if (editor != null)
            {
                editor.putString ("STATUS", status.name ());
                // commit() writes synchronously, so a readStatus() right after this sees the new
                // value. All callers run on the worker thread.
                editor.commit ();
            }
        }
    }


    //--------------------------------------------------------------------------
    /**
     * Broadcasts an error Intent using the specified playlist information.
     *
     * @param filename      (Optional) Filename associated with the error.
     * @param playlistId    (Optional) Unique ID of the playlist associated
     *                      with the error.
     */
    private void broadcastError(String filename, String playlistId)
    {
        //  Post the ERROR action to the broadcast queue.
        Intent intent = new Intent ();
        intent.setAction (ACTION_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // This reports whatever status was set last, so every caller calls setStatus() first.
        intent.putExtra (EXTRA_STATUS, this.status.name ());
        if (filename != null)
        {
            intent.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }


    //--------------------------------------------------------------------------
    /**
     * Returns the current playlist.
     *
     * @return The current playlist, if any.
     */
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }


    //--------------------------------------------------------------------------
    /**
     * Returns whether a playlist is being expanded when this method is called.
     *
     * @param contextWrapper    A {@link ContextWrapper} instance
     *                          used to access the preferences.
     *
     * @return  True if a playlist is currently being expanded, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // The status is read from preferences, not the field, so any component with a
        // ContextWrapper sees the last setStatus() value.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    //--------------------------------------------------------------------------
    /**
     * Returns whether a playlist is being loaded or expanded when this method
     * is called.
     *
     * @param contextWrapper    A {@link ContextWrapper} instance
     *                          used to access the preferences.
     *
     * @return  True if a playlist is currently being loaded or expanded,
     *          otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING)
                    || (status == PlaylistStatus.EXPANDING));
    }


    //--------------------------------------------------------------------------
    /**
     * Returns whether a playlist is being saved or expanded when this method
     * is called.
     *
     * @param contextWrapper    A {@link ContextWrapper} instance
     *                          used to access the preferences.
     *
     * @return  True if a playlist is currently being saved or expanded,
     *          otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING)
                    || (status == PlaylistStatus.EXPANDING));
    }


    //--------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate() runs before onStartCommand() and onHandleIntent(), so the manager is ready
        // before any broadcast is sent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    //--------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Only a load is cancelled here, while the expander
        // is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null)
            {
                if ((this.loader.isRunning())
                        || (this.loader.isPending()))
                {
                    // Only a running or pending loader is marked. A finished loader keeps its
                    // state.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (this.expander != null)
        {
            if ((this.expander.isRunning ())
                || (this.expander.isPending()))
            {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }


    //--------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Each branch stores a status first, so readers see LOADING, EXPANDING or SAVING while
            // the work runs.
            if (ACTION_LOAD.equals (action))
            {
                this.setStatus (PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the default is one day (86,400,000 ms). createLoadIntent()
                // passes 0, which accepts any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename fails with ERROR_LOADING before any file is opened.
                if ((filename == null) || ("".equals(filename)))
                {
                    this.setStatus (PlaylistStatus.ERROR_LOADING);
                    this.broadcastError (filename, null);
                }
                else
                {
                    //  Load the playlist file.  This may take some time to
                    //  complete.
                    Playlist playlist = this.loadPlaylist (filename, maxAge);
                    // Cancellation is checked after the load returns, so a CANCEL received during
                    // the load overrides any outcome, even a FRESH one. A cancelled expander left
                    // from an earlier EXPAND in this instance also counts.
                    if ((this.cancelled)
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled()))
                    {
                        //  Client has cancelled the operation.
                        this.setStatus (PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError (filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            //  Make the playlist current and send back a
                            //  notification with its ID.
                            if (playlist != null)
                            {
                                //  Notify the client that we have loaded the playlist.
                                Intent sendBack = new Intent ();
                                sendBack.setAction (ACTION_PLAYLIST_LOADED);
                                sendBack.addCategory (Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast, so receivers
                                // that call getCurrentPlaylist() see the loaded playlist.
                                setCurrentPlaylist (playlist);
                                sendBack.putExtra (EXTRA_FILENAME, filename);
                                sendBack.putExtra (EXTRA_PLAYLIST_ID, playlist.id);

                                this.broadcastManager.sendBroadcast(sendBack);
                            }
                        }
                        else
                        {
                            //  Notify the client that we have not loaded the playlist.
                            Intent sendBack = new Intent ();
                            sendBack.setAction (ACTION_PLAYLIST_NOT_LOADED);
                            sendBack.addCategory (Intent.CATEGORY_DEFAULT);
                            // This status comes from loadPlaylist(): STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            sendBack.putExtra (EXTRA_STATUS, this.status.name ());
                            sendBack.putExtra (EXTRA_FILENAME, filename);

                            this.broadcastManager.sendBroadcast(sendBack);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus (PlaylistStatus.EXPANDING);

                //  Expand the current playlist and broadcast the outcome.
                Playlist playlist = null;
                // EXPAND works only on a playlist that was loaded or expanded earlier in this
                // process.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null)
                {
                    this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError (null, null);
                }
                else
                {
                    String playlistID = currentPlaylist.id;
                    String filename = null;

                    // Each of the four ids must name a string-array resource. A missing extra
                    // reads as 0, which is not a valid resource ID.
                    int filesResId =
                        intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename =
                        intent.getStringExtra (EXTRA_FILENAME);

                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        ((!"".equals (filename))
                            && (intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // This flag is checked once, before expanding. Cancellation during the
                    // expansion is caught by expander.isCancelled() below.
                    if (this.cancelled)
                    {
                        //  The user cancelled us.
                        this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError (null, playlistID);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = this.getResources ();

                        if (resources != null)
                        {
                            //  Build the expanded playlist from the
                            //  resource arrays named in the intent.
                            this.expander =
                                new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null)
                            {
                                // The arrays go to addTracks() in this order: files, titles,
                                // descriptions, types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                // The metadata is copied from the current playlist. Only the
                                // tracks come from the resources.
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                this.expander.author = currentPlaylist.author;
                                this.expander.artwork = currentPlaylist.artwork;
                                playlist =
                                    this.expander.addTracks(files,  titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes precedence even when a playlist was built.
                    if ((this.expander != null) && this.expander.isCancelled())
                    {
                        //  The client cancelled expansion.
                        this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError (null, playlistID);
                    }
                    else if (playlist != null)
                    {
                        //  Let the audio service know about the playlist.
                        this.setStatus (PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded (playlist);

                        //  Notify the client that we have expanded the playlist.
                        Intent sendBack = new Intent ();
                        sendBack.setAction (ACTION_PLAYLIST_EXPANDED);
                        sendBack.addCategory (Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast and before the
                        // optional save.
                        setCurrentPlaylist (playlist);
                        sendBack.putExtra (EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcastManager.sendBroadcast(sendBack);

                        // The save runs after the EXPANDED broadcast, so clients receive EXPANDED
                        // first and then SAVED or ERROR.
                        if (saveAfterExpanding)
                        {
                            //  Stores the expanded playlist in the specified
                            //  file.
                            this.savePlaylist (playlist, filename);
                        }
                    }
                    else
                    {
                        //  Notify the client that there has been a problem.
                        this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError (null, playlistID);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // This saves whatever getCurrentPlaylist() returns. A null playlist reports
                // ERROR_SAVING.
                this.setStatus (PlaylistStatus.SAVING);

                //  Save the current playlist to the requested file.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra (EXTRA_FILENAME);

                savePlaylist (playlist, filename);
            }
            else if (ACTION_CANCEL.equals (action))
            {
                //  Cancellation is handled in onStartCommand().
            }
        }
    }


    //--------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread rather than waiting in the queue behind
            // the running task.
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                // This cancels whichever loader or expander the worker created last, including a
                // loader used for saving.
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // stopSelf() with no id stops the service regardless of other queued requests.
                // onDestroy() then runs its own cancellation.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and it does nothing when it reaches
        // onHandleIntent().
        return (super.onStartCommand (intent, flags, startId));
    }


    //==========================================================================
    //  Constants
    //--------------------------------------------------------------------------

    /**
     * Maximum playlist age, in milliseconds (one day), used for LOAD
     * actions that do not specify one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (24L*60L*60L*1000L);

    /************************************************************************/
    /* Instructions to the Playlist Manager.                                */
    /************************************************************************/
    /**
     * Instructs the Playlist Manager to load the specified playlist file.
     *
     * @hide
     */
    static final String ACTION_LOAD =
        ACTION_BASE + "LOAD";

    /**
     * Instructs the Playlist Manager to expand the current playlist.
     *
     * @hide
     */
    static final String ACTION_EXPAND =
        ACTION_BASE + "EXPAND";

    /**
     * Instructs the Playlist Manager to save the current playlist to the
     * file named by {@link #EXTRA_FILENAME}.
     *
     * @hide
     */
    public static final String ACTION_SAVE =
        ACTION_BASE + "SAVE";

    /**
     * Instructs the Playlist Manager to cancel the current task, if possible.
     *
     * @hide
     */
    public static final String ACTION_CANCEL =
        ACTION_BASE + "CANCEL";
    /************************************************************************/
    /************************************************************************/


    /************************************************************************/
    /* Parameters used with Playlist Manager Intents.                        */
    /************************************************************************/
    /**
     * Extra containing the (optional) maximum age, in milliseconds, of an
     * acceptable playlist.  A value of zero or less accepts a playlist of
     * any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * Extra containing the resource ID of the string array of track
     * filenames used when expanding the playlist.
     */
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_BASE + "FILES_RES_ID";

    /**
     * Extra containing the resource ID of the string array of track
     * titles used when expanding the playlist.
     */
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_BASE + "TITLES_RES_ID";

    /**
     * Extra containing the resource ID of the string array of track
     * descriptions used when expanding the playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_BASE + "DESCRIPTIONS_RES_ID";

    /**
     * Extra containing the resource ID of the string array of track
     * types used when expanding the playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_BASE + "TRACK_TYPES_RES_ID";

    /**
     * Extra containing the (optional) flag indicating whether to save the
     * expanded playlist after expansion completes.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /************************************************************************/
    /************************************************************************/
}
