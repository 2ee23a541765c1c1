/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A load reads a file through a
 * PlaylistLoader, checks its age and, on success, stores the result in the static currentPlaylist.
 * An expand builds a longer playlist from currentPlaylist plus four string-array resources,
 * replaces it, and can then save it. A save writes currentPlaylist to a file. Status changes are
 * kept in a volatile field and in a private preferences file, which other components poll through
 * readStatus; a cancel intent is handled in onStartCommand and flags the running loader or
 * expander.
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

public class Audio469246_PlaylistManager extends IntentService
{
   private static final String ACTION_LOAD = "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager.action.CANCEL";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILENAME = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_STATUS = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILES_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = "com.dev.app.nawal.zoghbi.PlaylistManager.extra.PLAYLIST_ID";
   private static final String preferencesFileName = "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager";
   private static final String PREF_KEY_STATUS = "STATUS";
   /**
    * One day is 24 * 60 * 60 * 1000 = 86,400,000 ms; it is the max age a load intent gets when it
    * carries no max-age extra.
    */
   private static final long MILLISECS_PER_DAY = (24 * 60 * 60 * 1000);
   
   /**
    * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader playlistLoader; 
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set on the main thread by a cancel intent and read by the worker; nothing resets it, so it
    * stays true for the rest of this service instance.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Static, so it outlives this service instance; load and expand replace it only on success, and
    * save reads it.
    */
   private static Playlist currentPlaylist;

   public Audio469246_PlaylistManager()
   {
      super("Audio469246_PlaylistManager");
   }
   
   /**
    * Returns the prefix shared by every ACTION_ and BROADCAST_ string; the EXTRA_ keys do not
    * start with it.
    */
   public static String getActionPrefix()
   {
      return "com.dev.app.nawal.zoghbi.Audio469246.PlaylistManager.";
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   /**
    * Builds an explicit intent for this service; the caller still has to start it. Because the max
    * age is set to 0, loads started from this intent never come back STALE.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio469246_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // a max age of 0 disables the staleness check
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // While saving, the loader field holds the saving loader, so it is left alone; otherwise a
      // pending or running load is cancelled by setting its state directly.
      if (status != PlaylistStatus.SAVING)
      {
         if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
         playlistExpander.cancel();
      
      super.onDestroy();
   }
   
   /**
    * Returns null on cancel, failure, staleness, a missing file or an I/O error. If open is
    * cancelled, status stays LOADING; if it fails without throwing, it becomes ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
   {
      Playlist playlist = null;
      
      playlistLoader = new Playlist.PlaylistLoader();
      
      if (playlistLoader != null)
      {
         try
         {
            // The time is taken before loading, so the file's age is measured from the start of
            // the load.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            
            if (playlistLoader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
               return playlist;
            
            // Worked example: with a max age of 86,400,000 and a timestamp taken 90,000,000 ms
            // before now, fileAge is 90,000,000, which is over the limit, so the result is STALE.
            // A timestamp after now gives a negative age, which also counts as stale.
            long fileAge = now - playlistLoader.timestamp;
            
            if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds))
            {
               setStatus(PlaylistStatus.STALE);
               playlist = null;
            }
            else
            {
               playlist = playlistLoader.toPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the playlist before the caller stores it in
               // currentPlaylist and sends the loaded broadcast.
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so this catch has to come first
            // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
         }
      }
      
      return playlist;
   }
   
   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
      // broadcast that carries no playlist id.
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);
      // Replaces any earlier loader in the field, so a later cancel or onDestroy sees this saving
      // loader.
      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader == null)
         return;

      try
      {
         playlistLoader.save(this, filename);
         // SAVED is set only when save returns without throwing.
         setStatus(PlaylistStatus.SAVED);

         Intent broadcastPlaylistSaved = new Intent();
         broadcastPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
         broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
         localBroadcastManager.sendBroadcast(broadcastPlaylistSaved);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   /**
    * Reads the status field, so callers must call setStatus before this; the filename and playlist
    * id extras are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent errorIntent = new Intent();
      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      
      if (filename != null)
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      
      if (playlistId != null)
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      
      localBroadcastManager.sendBroadcast(errorIntent);      
   }
   
   /**
    * Runs on the worker thread and dispatches on the action. A cancel intent, which onStartCommand
    * still passes on, matches no branch here.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      String filename;
      String playlistId;
      boolean saveAfterExpanding;
      if (intent == null) return;
      String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action))
      {
         setStatus(PlaylistStatus.LOADING);

         filename = intent.getStringExtra(EXTRA_FILENAME);
         // Missing extra means a one-day limit; an explicit 0 turns the age check off.
         long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
         
         if (filename == null || "".equals(filename))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }
         
         Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
         
         // Cancellation is checked before the result, so a cancelled load reports
         // CANCELLED_LOADING through the error broadcast even though loadPlaylist left the status
         // at LOADING.
         if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }         
         else if (playlist == null)
         {
            // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
            Intent missingIntent = new Intent();
            missingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            missingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            missingIntent.putExtra(EXTRA_STATUS, status.name());
            missingIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(missingIntent);
            return;
         }

         if (playlist != null)
         {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only here, on success, so a failed load leaves the
            // earlier playlist in place for expand and save.
            currentPlaylist = playlist;
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         
         Playlist expandedPlaylist = null;
         // Takes one snapshot of the static playlist so the rest of the branch uses the same
         // object.
         Playlist oldPlaylist = currentPlaylist;
         
         if (oldPlaylist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         
         playlistId = oldPlaylist.id;

         // All four resource ids must be supplied; 0 is not a valid resource id, so getStringArray
         // cannot use the default.
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saving happens only when the extra is true and the filename is not "". A null filename
         // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
         saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
         }
         else if (oldPlaylist != null)
         {
            Resources res = getResources();
            
            if (res != null)
            {
               // The new expander keeps the old id and name; the old playlist's metadata is copied
               // over and the tracks from the arrays are added before build.
               playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

               if (playlistExpander != null)
               {            
                  String[] filesArray = res.getStringArray(filesResId);
                  String[] titlesArray = res.getStringArray(titlesResId);
                  String[] descriptionsArray = res.getStringArray(descriptionsResId);
                  String[] trackTypesArray = res.getStringArray(trackTypesResId);
                  playlistExpander.description = oldPlaylist.description;
                  playlistExpander.author = oldPlaylist.author;
                  playlistExpander.artwork = oldPlaylist.artwork;
                  playlistExpander.category = oldPlaylist.category;
                  expandedPlaylist =
                        playlistExpander.addTracks(filesArray,
                                  titlesArray,
                                  descriptionsArray,
                                  trackTypesArray).build();
               }
            }
         }
         
         // A cancel that arrives after build still wins: the built playlist is dropped and
         // CANCELLED_EXPANDING is reported.
         if (playlistExpander != null && playlistExpander.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         else if (expandedPlaylist != null)
         {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before currentPlaylist is replaced and the
            // broadcast is sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }

         if (expandedPlaylist != null)
         {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
         }
         
         // The save runs after the expanded broadcast, so receivers get EXPANDED before any SAVED
         // or save error.
         if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
      }
      else if (ACTION_SAVE.equals(action))
      {
         // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or no
         // filename.
         setStatus(PlaylistStatus.SAVING);
         Playlist playlist = getCurrentPlaylist();
         filename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(playlist, filename);
      }
   }
   
   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect while the
    * worker is still busy. It sets the flag, marks the loader and expander as cancelled, and stops
    * the service.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         
         if (playlistLoader != null)
            playlistLoader.state
               = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (playlistExpander != null)
            playlistExpander.cancel();
         
         stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Reads the persisted status, so it works from any component without a reference to the
    * service.
    */
   static boolean isExpanding(ContextWrapper wrapper)
   {
	   return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper wrapper)
   {
           PlaylistStatus status = readStatus(wrapper);
           return status == PlaylistStatus.LOADING
                                     || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper wrapper)
   {
           PlaylistStatus status = readStatus(wrapper);
           return status == PlaylistStatus.SAVING
                                     || status == PlaylistStatus.EXPANDING;
   }

   /**
    * commit() writes synchronously, so the new value is stored by the time this returns. The
    * stored value stays until the next call, even after the service stops.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences sharedPref = getSharedPreferences(
         preferencesFileName, Context.MODE_PRIVATE);
      
      if (sharedPref != null)
      {
         SharedPreferences.Editor editor = sharedPref.edit();
         
         if (editor != null)
         {
            editor.putString(PREF_KEY_STATUS, status.name());
            editor.commit();
         }
      }
   }
   
   /**
    * Returns UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
    * constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences sharedPref = wrapper.getSharedPreferences(
            preferencesFileName, Context.MODE_PRIVATE);
      
      if (sharedPref != null && sharedPref.contains(PREF_KEY_STATUS))
         status = PlaylistStatus.valueOf(
               sharedPref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      
      return status;
   }
}
