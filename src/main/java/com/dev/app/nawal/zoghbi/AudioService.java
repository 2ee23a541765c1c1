/*
 * The single playback engine for the screens. onStartCommand dispatches the action intents, and
 * play builds a fresh MediaPlayer per track and prepares it asynchronously. From there onPrepared,
 * onCompletion and onError carry playback on. Every state change goes through setState, which
 * mirrors it onto the playlist and broadcasts it, and a play request for a playlist not yet held
 * is parked until onPlaylistLoaded delivers that list.
 */
package com.dev.app.nawal.zoghbi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. The screens bind it to hand over their playlist
 * and read its state, start it with the play / pause / stop / prev / next actions, and follow
 * it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from play until onPrepared, and only Playing and Paused count as having a
	 * track.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.dev.app.nawal.zoghbi.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	/** The running service, for the managers' static hooks; null when none runs. */
	private static volatile AudioService instance;

	/** Position in ms at which the next track starts. */
	public int startIndex;

	/**
	 * Bound to the main looper, so work posted from other threads runs on the main thread with the
	 * player.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcasts;
	private Playlist playlist;
	private boolean autoStart;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/** A download-then-play request waiting for its playlist to be loaded. */
	private String pendingPlaylistId;
	/**
	 * The track index to play once the pending playlist arrives. It only matters while
	 * pendingPlaylistId is set.
	 */
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcasts = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		// After this point onPlaylistLoaded finds no service to post to.
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with a null intent has no action, so it falls through and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// A missing extra gives 0, and negative indices are clamped to 0.
			int index = Math.max(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0), 0);
			String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			// For example, with playlist "a" held, a request for "b" is parked. A request with no
			// id, or with id "a", plays at once from the current list.
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				// The track's playlist is not here: have its manager load it, then onPlaylistLoaded plays it.
				pendingPlaylistId = id;
				pendingIndex = index;
				PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
				try {
					// Sending this intent asks the manager to load the list. A cancelled intent
					// becomes an error broadcast, which also stops the service.
					load.send();
				} catch (PendingIntent.CanceledException e) {
					error(e.toString());
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause acts only while Playing, so a pause during Preparing or Paused does nothing.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action) && playlist != null) {
			// previous moves the list's cursor, and the service then plays whatever index it
			// landed on.
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// When advance returns false, nothing changes and the current track plays on.
			if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/** Plays the track at the index; the current track, when prepared, just resumes. */
	private void play(int index) {
		// With no playlist, or when getItem returns null, nothing happens and the current index is
		// left alone.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// This is an identity check. The same AudioItem object, while Playing or Paused, resumes
		// from its position, but a different object with the same URL is reloaded.
		if (hasTrack() && item == currentItem) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The old player is released before the new one is made, so at most one MediaPlayer exists
		// at a time.
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		// TRACK_CHANGED and the now-playing text go out before preparation starts, so screens
		// update while the track loads.
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		sendNowPlaying();
		try {
			if (item.isAsset()) {
				// Asset tracks are opened as an AssetFileDescriptor with an offset and length,
				// because an asset sits inside the APK rather than in its own file.
				AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.url));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.url);
			}
			// prepareAsync returns at once, and onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException e) {
			// Only IOException is caught here, and the error message names the track's title.
			error(getString(R.string.unable_to_play, item.title));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A startIndex of 0 or less starts at the beginning, and a positive value seeks before
		// starting.
		if (startIndex > 0) {
			mp.seekTo(startIndex);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on by the playlist's repeat and shuffle modes; stops at the end of the list. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			AudioItem next = playlist.getCurrentItem();
			// The same object means one track is repeating, so the prepared player is rewound
			// rather than rebuilt.
			if (next == currentItem) {
				// Repeating one track: play it again from the start.
				mp.seekTo(0);
				mp.start();
			} else {
				play(playlist.getCurrentIndex());
			}
		} else {
			// With no playlist, or when advance returns false, playback ends and the service stops
			// itself.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error(getString(R.string.unable_to_play, currentItem != null ? currentItem.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void error(String message) {
		// stop runs first, so any Stopped broadcast goes out before ERROR.
		stop();
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		send(intent);
	}

	private void stop() {
		release();
		// A second stop sends no duplicate broadcasts, but stopSelf is still called.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
			sendNowPlaying();
		}
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// currentItem is cleared along with the player, so a later play of the same item builds a
		// new player.
		currentItem = null;
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			// The playlist carries the same state as the service.
			playlist.playbackState = state;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", state.name());
		// PLAYER_TYPE is always STREAM's ordinal for this service.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
		send(intent);
	}

	private void sendNowPlaying() {
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		// The text is an empty string, not null, when there is no track.
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem != null ? currentItem.title : "");
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.sendBroadcast(intent);
	}

	/** Called by a manager's worker after a LOAD: serves a download-then-play request waiting for it. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		// instance is read once, because onDestroy may clear it meanwhile.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			// Posting moves the check and the play onto the main thread, where the other playback
			// fields are used.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A list whose id does not match the parked request is ignored, so loads made
					// for other reasons do not start playback.
					if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						// With autoStart on, setPlaylist already starts the list's current index,
						// and play(pendingIndex) then replaces it.
						service.setPlaylist(playlist);
						service.play(service.pendingIndex);
					}
				}
			});
		}
	}

	/** Nothing to do: the screen hands the expanded list over itself. */
	public static void onPlaylistExpanded(Playlist expanded) {
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list without starting it, unless auto-start is on. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without autoStart, the current track keeps playing even though the list has been
		// replaced.
		if (autoStart && playlist != null) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getCurrentTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Playing from the network rather than from a file of the app. */
	public boolean isStreaming() {
		return isPlaying() && currentItem.isRemote();
	}

	public boolean hasTrack() {
		// Preparing does not count, so position, duration and seeking wait for onPrepared.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public int getPosition() {
		// -1 means there is no prepared track.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int positionMs) {
		if (hasTrack()) {
			player.seekTo(positionMs);
			Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", positionMs);
			// POSITION_CHANGED goes out only when a seek actually happened.
			send(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
		// does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/** The mode goes onto the list the service plays, which applies it at the end of each track. */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		// The action strings are handed out so that screens can build start intents for this
		// service.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
