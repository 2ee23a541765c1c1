/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through local broadcasts. Each status change is also written to private
 * SharedPreferences, so static helpers can query progress without reaching the service. The last
 * loaded or expanded playlist is held in a static field that EXPAND and SAVE read and that
 * AudioService is told about. CANCEL is handled in onStartCommand on the main thread so it can
 * mark the running loader or expander cancelled while the worker is busy.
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

public class Audio469240_PlaylistManager
        extends IntentService {
    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expansion or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio469240_PlaylistManager() {
        super("Audio469240_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist, whereas a LOAD
     * intent without this extra gets one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.action.LOAD", null, context, Audio469240_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, on an I/O error, or when the playlist is stale. If
     * the loader is cancelled after open, it also returns null and leaves the status unchanged; a
     * failed loader ends as ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        long ts;


        if(loader == null){ return playlist;}

        try {
            ts = System.currentTimeMillis();
            this.loader.load(this, filename);

            if(!loader.isCancelled() && !loader.hasFailed()) {
                // ts becomes the playlist's age: saved at 4,000 ms and loaded at 10,000 ms gives
                // 6,000, which is STALE when maxAge is 5,000; a negative age means a saved time
                // ahead of the clock.
                ts -= this.loader.timestamp;

                // A stored playlist older than maxAge (or from the future) is not used
                if(maxAge > 0L && (ts < 0L || ts > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sets currentPlaylist or broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } else if(loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Yields UNKNOWN when no status was ever stored; valueOf throws if the stored text is not a
     * constant name, which setStatus avoids by writing name().
     */
    static PlaylistStatus readStatus (ContextWrapper wrapper) {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.dev.app.nawal.zoghbi.Audio469240"+".PlaylistManager", Context.MODE_PRIVATE);

        if((preferences != null) && (preferences.contains("STATUS"))) {
            current = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return current;
    }


    /**
     * The shared start of the action and broadcast strings used below.
     */
    public static String getActionPrefix() {
        return "com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio469240_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist or empty filename with ERROR_SAVING and an error broadcast;
     * otherwise moves SAVING to SAVED and broadcasts PLAYLIST_SAVED with the filename. It replaces
     * the loader field, so a later cancel marks this save loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader == null){
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();

            savedIntent.setAction("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows and
     * other components reading it see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dev.app.nawal.zoghbi.Audio469240"+".PlaylistManager", Context.MODE_PRIVATE);

        if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null){
                    editor.putString("STATUS", status.name());
                    editor.commit();
                }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first, as each one here
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS", status.name());
        if(filename != null){
            intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component holding a context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean flag = false;

        if(PlaylistStatus.EXPANDING == readStatus(contextWrapper)) {
            flag = true;
        }


        return flag;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean flag = false;
        PlaylistStatus current = readStatus(contextWrapper);

        if((PlaylistStatus.LOADING == current) || (PlaylistStatus.EXPANDING == current)){
            flag = true;
        }

        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean flag = false;
        PlaylistStatus current = readStatus(contextWrapper);

        if((PlaylistStatus.SAVING == current) || (PlaylistStatus.EXPANDING == current)) {
            flag = true;
        }


        return flag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load loader and any expander are marked
        // cancelled.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();

            if("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename moves
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loaded = loadPlaylist(filename, maxAge);
                // Cancellation overrides whatever loadPlaylist stored, since a cancelled load
                // leaves the status at LOADING; an expander cancelled by an earlier request on
                // this instance also counts.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(loaded != null) {
                    if(loaded != null) {
                        Intent loadedIntent = new Intent();

                        loadedIntent.setAction("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only when a playlist was actually returned.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.PLAYLIST_ID", loaded.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                Intent notLoadedIntent = new Intent();

                notLoadedIntent.setAction("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(notLoadedIntent);

                return;

            } else if("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; otherwise
                // it fails with ERROR_EXPANDING.
                Playlist originalPlaylist = currentPlaylist;
                if(originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String originalId = originalPlaylist.id;
                // Missing extras give 0, not a valid resource id, so callers must supply all four
                // arrays.
                int filesResId = intent.getIntExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME");
                boolean shouldSave = false;

                // Only an empty filename blocks saving here; a null one passes and savePlaylist
                // then reports ERROR_SAVING.
                if("".equals(filename) != true){
                    shouldSave = intent.getBooleanExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist expandedPlaylist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }else {
                    if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesString = resources.getStringArray(trackTypesResId);
                                // Copies index, modes and position so the expanded playlist keeps
                                // the original's playback state.
                                this.expander.currentIndex = originalPlaylist.currentIndex;
                                expander.shuffleMode = originalPlaylist.shuffleMode;
                                expander.repeatMode = originalPlaylist.repeatMode;
                                expander.currentPosition = originalPlaylist.currentPosition;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesString).build();
                            }
                        }
                    }
                }

                if(expander != null) {
                    // The expander can be cancelled from the main thread while addTracks or build
                    // runs, so this is checked after building.
                    if(expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }
                }

                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();

                        expandedIntent.setAction("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after AudioService has received the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving follows the expanded broadcast, moving the status from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if(shouldSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }

                return;

            } else if("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null one ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it reaches work already
        // under way; the CANCEL intent is still queued by super and onHandleIntent ignores it,
        // since no branch matches its action.
        if((intent != null) && ("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;

            if(this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
                expander.cancel();
            }

            // Asks the service to stop once cancellation is flagged.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
