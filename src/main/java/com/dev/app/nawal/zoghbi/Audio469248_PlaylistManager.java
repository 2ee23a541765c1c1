/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the status field and in private SharedPreferences, so other components can poll progress
 * through the static readStatus helpers. A successful load or expand replaces the static
 * currentPlaylist, which other components read and write through the static accessors, and
 * AudioService is notified. Cancellation arrives in onStartCommand on the main thread and sets
 * volatile flags that the worker checks after loading or expanding returns.
 */
package com.dev.app.nawal.zoghbi;

import static com.dev.app.nawal.zoghbi.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.nawal.zoghbi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469248_PlaylistManager
extends IntentService
{
	/**
	 * Serves as the SharedPreferences file name and as the prefix for action and broadcast names;
	 * extras use a different prefix.
	 */
	private static final String	CLASS	= "com.dev.app.nawal.zoghbi.Audio469248.PlaylistManager";

	private static final String	PREF_STATUS		= "STATUS";
	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always supplies 0,
	 * which disables the age check.
	 */
	private static final long	MILLISECS_PER_DAY	= 86400000L;

	private static final String	ACTION_LOAD		= CLASS + ".action.LOAD";
	private static final String	ACTION_EXPAND	= CLASS + ".action.EXPAND";
	private static final String	ACTION_SAVE		= CLASS + ".action.SAVE";
	private static final String	ACTION_CANCEL	= CLASS + ".action.CANCEL";

	private static final String	BROADCAST_PLAYLIST_LOADED		= CLASS + ".broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= CLASS + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED		= CLASS + ".broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED		= CLASS + ".broadcast.PLAYLIST_SAVED";
	private static final String	BROADCAST_ERROR					= CLASS + ".broadcast.ERROR";

	private static final String	EXTRA_FILENAME					= "com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_MAX_AGE_MILLISECONDS		= "com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_STATUS					= "com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS";
	private static final String	EXTRA_PLAYLIST_ID				= "com.dev.app.nawal.zoghbi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	EXTRA_FILES_RES_ID				= "com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID				= "com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile PlaylistStatus			status			= UNKNOWN;
	private volatile boolean				cancelRequested;
	/**
	 * Static, so it is shared by all instances and survives the service being destroyed; replaced
	 * only after a successful load or expand.
	 */
	private static Playlist					currentPlaylist;
	private LocalBroadcastManager	localBroadcastManager;


	// ================================================================================
	// Public class methods
	// ================================================================================

	public Audio469248_PlaylistManager()
	{
		super("Audio469248_PlaylistManager");
	}


	/** Returns an Intent for starting Audio469248_PlaylistManager with the PlaylistManager.ACTION_LOAD action. */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio469248_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// 0 makes loadPlaylist accept a file of any age, because it treats maxAge <= 0 as no
		// limit.
		result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return result;
	}


	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus result = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(CLASS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			// Returns UNKNOWN if setStatus has never run; valueOf throws IllegalArgumentException
			// if the stored string is not a constant name.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
		}
		return result;
	}


	public static String getNamePrefix()
	{
		return CLASS + ".";
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}


	// ================================================================================
	// Overridden class methods
	// ================================================================================

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// While saving, playlistLoader is the save loader, so it is left alone and the save can
		// finish; the expander is cancelled either way.
		if (status != SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) 
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}


	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this
	 * method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist newPlaylist = null;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge;
				// Falls back to one day only when the extra is absent.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, MILLISECS_PER_DAY);
				// A null or empty name fails at once; with null, the error broadcast carries no
				// filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				newPlaylist = loadPlaylist(filename, maxAge);
				// Checked after loading returns, so cancellation wins even when a playlist was
				// produced, and currentPlaylist stays unchanged.
				if (cancelRequested 
					|| playlistLoader != null && playlistLoader.isCancelled() 
					|| this.expander != null && this.expander.isCancelled())
				{
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast is sent, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);
				// Copies the static field so a concurrent setCurrentPlaylist cannot swap the
				// playlist during expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) 
				{
					String playlistId = playlist.id;

					// A missing extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding;
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelRequested)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) 
					{
						Resources resources = getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the playback position and shuffle mode so the expanded
								// playlist resumes where the current one was.
								this.expander.currentIndex = playlist.currentIndex;
								this.expander.shuffleMode = playlist.shuffleMode;

								this.expander.currentFile = playlist.currentFile;
								this.expander.currentPosition = playlist.currentPosition;

								// Try to expand everything.
								newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// As with loading, cancellation takes precedence over a built playlist.
					if ((this.expander != null && this.expander.isCancelled())) 
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) 
					{
						// Order matters: status first, then AudioService gets the new playlist,
						// then currentPlaylist is swapped and broadcast, and only then the
						// optional save moves status to SAVING and SAVED or ERROR_SAVING.
						setStatus(EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist points
						// at it.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(SAVING);
				// savePlaylist sets SAVING again and falls to ERROR_SAVING if currentPlaylist is
				// null or the filename is missing or empty.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}


	/**
	 * Handles the cancel action as soon as it arrives, so that loading or expanding in progress can stop.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) 
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


	// ================================================================================
	// Private class methods
	// ================================================================================

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) 
	{
		Playlist pLoaded = null;
		this.playlistLoader = new PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try 
			{
				// Captured before loading. Example: with maxAge 86400000 and a file timestamp
				// 90000000 ms before now, age exceeds the limit, status becomes STALE and null is
				// returned; a timestamp in the future gives a negative age, which is also STALE
				// unless maxAge <= 0.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// On cancel the status stays LOADING and null is returned.
				if (! (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()))
				{
					long age = now - this.playlistLoader.timestamp;
					if (maxAgeMilliseconds <= 0 || age >= 0 && age <= maxAgeMilliseconds)
					{
						pLoaded = this.playlistLoader.toPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(pLoaded);
					}
					else
					{
						setStatus(STALE);
					}
				}
				else if (this.playlistLoader.hasFailed())
				{
					// The cancelled case sets no status here; onHandleIntent detects it and
					// reports CANCELLED_LOADING.
					setStatus(ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException fnfex) 
			{
				// Caught before IOException because it is a subclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(NOT_FOUND);
			}
			catch (IOException ioex) 
			{
				ioex.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return pLoaded;
	}


	private void savePlaylist(Playlist thePlaylist, String filename)
	{
		boolean success = false;

		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (thePlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader wrapping the playlist, so a cancel during the save
			// marks this loader, while onDestroy skips it because status is SAVING.
			this.playlistLoader = new PlaylistLoader(thePlaylist);
			if (this.playlistLoader == null) return;
			try
			{
				this.playlistLoader.save(this, filename);
				success = true;
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
			}

			if (success)
			{
				setStatus(SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		}

		if (!success)
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void setStatus(PlaylistStatus status) 
	{
		// The field is set first, so broadcastError and the not-loaded broadcast read the newest
		// status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(CLASS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns; blocking is acceptable on the worker thread.
				prefsEditor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status name; filename and playlist id are added
		// only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
