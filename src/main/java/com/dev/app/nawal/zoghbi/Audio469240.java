/*
 * Runs an audio playlist screen. It builds a playlist from resource arrays, or has
 * Audio469240_PlaylistManager load or expand one in the background, and shows it in a
 * RecyclerView. Play, pause, seek, next and previous requests go to a bound AudioService as
 * start-service intents. Playback state comes back through local broadcasts, which
 * AudioServiceReceiver turns into title, seek bar, time and button updates, while
 * PlaylistManagerReceiver installs each playlist the manager produces. Repeat and shuffle modes
 * are kept in shared preferences and copied onto both the activity's playlist and the service's
 * playlist. The service is bound and the receivers registered in onStart, and both are released in
 * onStop.
 */
package com.dev.app.nawal.zoghbi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons, and also the item-click and
 * context-menu listener that refreshAdapter passes to PlaylistAdapter.
 */
public class Audio469240 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * These views are found lazily by setTrackTitle, setCurrentTime, setTotalTime and
	 * updatePlayerControls, and are nulled in onStop so they are looked up again after a restart.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Cached play and pause buttons; updatePlayPauseButtons keeps exactly one of them visible.
	 */
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	
	/**
	 * Set in onServiceConnected and nulled in onDestroy; every use checks for null because clicks
	 * and broadcasts can arrive before binding finishes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true once the connection arrives, and serviceBinding from the
	 * bindService call until onStop; onStart checks both so the service is bound only once.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set by cacheConnection; code that needs the cache service without it falls back to sending
	 * intents to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * True when the track type and file arrays need expansion by the playlist manager; it decides
	 * saving in onStop and reloading in onRestart, and survives recreation through the instance
	 * state.
	 */
	private boolean playlistExpandable;

	private static boolean enableFlag = true;
	
	/**
	 * -1 means the label has not been resolved yet; onCreate fills it and the share code uses it
	 * to name the app in fallback text.
	 */
	int appLabelResId = -1;
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Text for the track info dialog, filled by showTrackInfo, read by onPrepareDialog and carried
	 * across recreation in the saved instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Mirrors the last text given to setTrackTitle; several places compare it with the no_track
	 * string to decide whether a title may be replaced or cleared.
	 */
	private String statusText;
	/**
	 * Compared by isNewHtml to decide whether a live stream needs a fresh metadata lookup; kept in
	 * the saved instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * autoPlayTrack comes from the AUTO_PLAY_TRACK intent extra, where -1 means none; it and
	 * pendingAutoPlay are used once, when both the playlist and the service are available, in
	 * refreshAdapter or onServiceConnected.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * refreshAnimating records a spinner request made before the options menu exists, and
	 * refreshNeeded decides whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;

	/**
	 * trackInfoItem is the track whose info is being looked up and is saved as a parcelable;
	 * infoTask is that lookup, cancelled on destroy or when the progress dialog is cancelled.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	BaseLoadTask infoTask;

	/**
	 * Read from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reconciles the cache service's records with the tracks of the current playlist on a
	 * background thread, then redraws the list if any record changed. The caller must set activity
	 * before execute, because doInBackground reads the activity's fields directly.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Integer,Object> {
		Audio469240 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true whenever a flag or status is written, so onPostExecute knows whether
			// the rows need redrawing.
			boolean changed = false;

			// Both a playlist and a cache service are required; otherwise nothing is checked and
			// false is returned.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cache_enabled = CacheSettings.isCacheEnabled();
				boolean cache_downloaded = CacheSettings.isAutoDownloadEnabled();
				String url;
				CacheItem item;
				boolean downloaded;

				// With a bound player, each track's cache status also follows playback; without
				// one, the else branch below only checks downloaded files.
				if (activity.audioService != null) {
					// When the service is playing a different playlist, the comparison item is
					// AudioItem.empty() rather than the service's current item.
					boolean is_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current_item = (is_playlist)? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int index = 0; index < count; ++index) {
						// Checking for cancellation on each track lets the cancel(true) in onStop
						// end a long scan between tracks.
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(index);

						if (track != null) {
							url = track.url;
							boolean is_current_track = track.isSameTrack(current_item);

							/*
							 * Verify cache items.
							 */
							if (activity.cacheService.isTracked(url)) {
								item = activity.cacheService.getItem(url);

								// A flagged record stays flagged only while caching is enabled,
								// its file path is non-empty and the file exists on disk;
								// otherwise the flag is cleared.
								if (item.flagged) {
									downloaded = (cache_enabled && activity.cacheService != null && 
											item.filePath != null && item.filePath.length() > 0 &&
											new File(activity.cacheService.getFilePath(item.filePath)).exists());
									if (! downloaded) {
										activity.cacheService.setFlag(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									downloaded = (cache_enabled && activity.cacheService != null && 
											item.filePath != null && item.filePath.length() > 0 &&
											new File(activity.cacheService.getFilePath(item.filePath)).exists());
									if (downloaded) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = item.state;

								// With auto-download on, a queued track starts downloading only if
								// it is cacheable and not a live source.
								if (cache_downloaded && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && ! track.source.isLive()) {
										activity.cacheService.downloadFile(track.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (! is_playlist || ! is_current_track) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							/*
							 * Update status of current track.
							 */
							if (is_playlist && is_current_track) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file checks run, with the same rules as the first
					// branch.
					int count = activity.playlist.size();

					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(index);

						if (track != null) {
							url = track.url;

							/*
							 * Verify cache item.
							 */
							if (activity.cacheService.isTracked(url)) {
								item = activity.cacheService.getItem(url);

								if (item.flagged) {
									downloaded = (cache_enabled && activity.cacheService != null && 
											item.filePath != null && item.filePath.length() > 0 &&
											new File(activity.cacheService.getFilePath(item.filePath)).exists());
									if (! downloaded) {
										activity.cacheService.setFlag(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									downloaded = (cache_enabled && activity.cacheService != null && 
											item.filePath != null && item.filePath.length() > 0 &&
											new File(activity.cacheService.getFilePath(item.filePath)).exists());
									if (downloaded) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Boxed because the task's result type is Object.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();

			// A cancelled task never redraws; a completed one redraws every row, since the task
			// does not record which tracks changed.
			if (! isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi cacheState;

	/**
	 * One Toast is reused and only its text changes, so quick repeated mode changes replace the
	 * message instead of queueing many toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Clears infoTask and trackInfoItem so the lookup counts as finished, then, through the
	 * main-thread handler, swaps the progress dialog for the track info dialog. A null or empty
	 * result gives just the item title and no stream statistics.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack result) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
		    	@Override
		    	public void run() {
		    		removeDialog(DIALOG_GET_TRACK_INFO);
		    		
		    		String shoutcast_text = "";

		    		// With no result, the statistics text stays empty, so onPrepareDialog hides
		    		// that section.
		    		if (result == null || result == ResolvedTrack.empty()) {
		    			trackInfoTitle = item.title;
		    		} else {
		    			String text;
		    			// Each statistic goes on its own line using the platform line separator;
		    			// the bitrate line comes last and has no separator after it.
		    			String nl = System.getProperty("line.separator");
		    			
		    			shoutcast_text = getString(
		    				(result.online != 0)? R.string.metadata_status_online : R.string.metadata_status_offline
		    			) + nl;
		    				
		    			shoutcast_text += getString(R.string.metadata_current_listeners, 
		    				Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
		    			) + nl;
		    			
		    			shoutcast_text += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + nl;
		    			shoutcast_text += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + nl;
		    			shoutcast_text += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));

		    			// A stream title goes after a blank line: item title "Radio" with stream
		    			// title "Song" gives "Radio", an empty line, then "Song".
		    			text = result.getStreamTitle();
		    			if (text.length() > 0) {
		    				trackInfoTitle = item.title + nl + nl + text;
		    			} else {
		    				trackInfoTitle = item.title;
		    			}
		    		}

		    		trackInfoShoutcast = shoutcast_text;
		    		// Artist, album and year are blanked so their sections are hidden, and the
		    		// scroll offset is reset so a fresh dialog opens at the top.
		    		trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
		    		trackInfoDescription = item.description;
		    		trackInfoScrollY = 0;
		    		showingTrackInfo = true;
		    		showDialog(DIALOG_TRACK_INFO);
		    		
		    		isNewHtml(item.url);
		    	}
			});
		}
	}

	/**
	 * Set by applyColorScheme; the mode indicators use primaryColor when a mode is active and
	 * secondaryColor when it is not.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Only SHUFFLE tints the shuffle button with the primary color; SEQUENTIAL and any other mode
	 * get the standard shuffle icon and the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton im = findViewById(R.id.indicator_shuffle);

		if (im != null) {
			int color = secondaryColor;
			
			switch (mode) {
			case SEQUENTIAL:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			}
			im.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE, updates the indicator and shows the optional toast; choosing SHUFFLE also
	 * shuffles the lists.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's list is shuffled only when it holds different tracks than the
					// activity's list, or when the activity has none, so a list matching the one
					// shuffled just above is not shuffled a second time.
					if (! p.hasSameTracks(playlist)) {
						p.shuffle();
					}
				} else {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so a loadShuffleMode call straight afterwards, as
				// in the click handler, reads the new value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * ONE_TRACK gets the repeat-one icon, and ONE_TRACK and ALL_TRACKS are tinted with the primary
	 * color; OFF and any other mode get the plain repeat icon and the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView im = findViewById(R.id.indicator_repeat);

		if (im != null) {
			int color = secondaryColor;
			
			switch (mode) {
			case OFF:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				im.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			}
			// This final filter decides the indicator's tint in every case.
			im.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service gets the mode through its setter and the activity's playlist through its field;
	 * the mode is then stored under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private static final String REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it differs
	 * from the permission request codes 1 to 3.
	 */
	static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * Both buttons share one listener, which switches on the button id, and dismissing with back
	 * or a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button is shown only when playing is true and the service is on this activity's
	 * playlist; in every other case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlayingCurrentPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The blinker may have left the elapsed time invisible, so after stopping it the view is
	 * forced back to visible.
	 */
	void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns true for any non-null string that differs from lastBadHtml, and false for null;
	 * while lastBadHtml is null, every non-null URL counts as new.
	 */
	boolean isNewHtml(String metadata) {
		if (metadata == null) {
			return false;
		} else {
			boolean metadataChanged = ! metadata.equals(lastBadHtml);
			
			return metadataChanged;
		}
	}

	private boolean blinkVisible = false;

	/**
	 * Blinker controller.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Polls the service's position into the seek bar and time label. It posts itself again after
	 * 1000 ms only while the service is playing, so polling ends on its own after a pause or stop;
	 * a position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String timeString;

					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * onReceive ignores every intent it gets.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns player broadcasts into screen updates. Every broadcast is ignored unless the service
	 * is bound and playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState state = null;
			boolean regular_player;
			String action = intent.getAction();

			regular_player = isPlayingCurrentPlaylist();

			if (!regular_player) {
				return;
			}

			if ("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.STATE");
				int stream_type = intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);

				// The STATE extra holds an enum constant name; valueOf throws if the extra is
				// missing or names no constant.
				state = AudioService.PlaybackState.valueOf(s);
				switch (state) {
				default:
					break;
				// Preparing shows the new title and the pause button right away and resets the
				// seek bar and elapsed time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped resets the position and shows play; the title is cleared unless it
				// already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// updatePlayerControls reads duration and position and starts the progress
				// polling.
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows play and starts blinking the elapsed time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				// Every row is redrawn after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED".equals(action)) {
				// The bar and the label are both set from the SEEK_POSITION extra, which defaults
				// to 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.NOW_PLAYING_TEXT");

				// Empty text falls back to the no_track string; non-empty text is replaced by ""
				// while the player is stopped and the title shows something other than no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					/*
					 * Clear the text when the service is stopped.
					 */
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.dev.app.nawal.zoghbi.broadcast.TRACK_CHANGED".equals(action)) {
				;
			} else if ("com.dev.app.nawal.zoghbi.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Matches the ringtone service's two actions but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * Installs playlists produced by the playlist manager and handles its status broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// attach is false when there is no service, or when the service holds a different
			// playlist, so a load here never replaces another playlist the service is playing.
			boolean attach = true;

			if ("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					attach = false;
				}
				// The stored modes override whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeat_mode = loadRepeatMode();
				Playlist.ShuffleMode shuffle_mode = loadShuffleMode();
				Playlist loaded = Audio469240_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					// Copies the service's position and state onto the new list before the adapter
					// shows it.
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A loaded playlist is written back; the expanded case below skips this
					// because the expansion was requested with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (attach) {
						// attach is true only when audioService is non-null, so this call cannot
						// hit a null service.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();
					// After the controls are rebuilt, a paused player on this playlist starts the
					// elapsed-time blinking again.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			// With no saved playlist available, the playlist is expanded from the resource arrays,
			// which ends with PLAYLIST_EXPANDED.
			if ("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					attach = false;
				}
				Playlist.RepeatMode repeat_mode = loadRepeatMode();
				Playlist.ShuffleMode shuffle_mode = loadShuffleMode();
				Playlist loaded = Audio469240_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (attach) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager has no current playlist.
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action passes this test. A STATUS of ERROR_EXPANDING stops the
			// spinner; other statuses change nothing, and valueOf throws on an unknown name.
			if (!"com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Set when the platform retains state across a configuration change, and reset in onPause.
	 */
	private boolean retainingConfig;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Switches for the share, notification, alarm and ringtone menu entries; all start as true.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	
	/**
	 * Created during construction, so its posts run on the main thread; background lookups rely on
	 * it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * A color of -1 means "use the toolbar theme's primary color"; if the theme attribute is
	 * missing, primaryColor keeps its earlier value. secondaryColor is derived from primaryColor
	 * through the theme, or equals it when there is no theme. The buttons and texts are then
	 * tinted with primary and both indicators with secondary.
	 */
	private void applyColorScheme(int color) {
		if (color == -1) {
			/*
			 * If color is not specified, use the theme toolbar color.
			 */
			int theme_resource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme_resource != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme_resource));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int theme_resource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme_resource != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme_resource), primaryColor);
		}
		ImageView im;
		im = findViewById(R.id.play);
		if (im != null) {
			im.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		im = findViewById(R.id.pause);
		if (im != null) {
			im.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		im = findViewById(R.id.prev);
		if (im != null) {
			im.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		im = findViewById(R.id.next);
		if (im != null) {
			im.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		im = findViewById(R.id.indicator_shuffle);
		if (im != null) {
			im.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		im = findViewById(R.id.indicator_repeat);
		if (im != null) {
			im.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * The background color paints the player controls bar; the text color drives applyColorScheme,
	 * where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbar_color = backgroundColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbar_color);
			}
		}
		applyColorScheme(textColor);
	}

	private int toolbar_color;

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so later comparisons with no_track
		// still see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * A named preference file that holds the repeat and shuffle modes; the scroll position and
	 * track go to getPreferences, a different per-activity file.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences pref = null;
		pref = getSharedPreferences("com.dev.app.nawal.zoghbi.AudioActivity", MODE_PRIVATE);
		return pref;
	}

	/**
	 * Defaults to OFF when nothing is stored; valueOf throws if the stored text is not a
	 * RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences pref = getPrefs();
		Playlist.RepeatMode mode = null;
		if (pref != null) {
			mode = Playlist.RepeatMode.valueOf(pref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Defaults to SEQUENTIAL when nothing is stored; valueOf throws if the stored text is not a
	 * ShuffleMode name.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences pref = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (pref != null) {
			mode = Playlist.ShuffleMode.valueOf(pref.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Remembers the sound type and track, then asks the user to open the system write-settings
	 * screen; onActivityResult continues from there. Declining or cancelling clears both pending
	 * values.
	 */
	private void applyRingtoneWithPermissionRequest(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own entry on the settings screen.
						permissionIntent.setData(Uri.parse("package:com.dev.app.nawal.zoghbi"));
						startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Needs the external-storage write permission before a track can be set as a sound. The sound
	 * type doubles as the permission request code, so onRequestPermissionsResult can tell which
	 * type was asked for; while permission is being requested the method returns, and the answer
	 * arrives asynchronously.
	 */
	private void applyRingtoneWithPermission(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is the request code here, matching the type passed
								// to applyRingtoneWithPermission.
								ActivityCompat.requestPermissions(Audio469240.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
				return;
			}
		}
		// With permission already granted, request codes 1, 2 and 3 map to the ringtone,
		// notification and alarm types, and the pending values are then cleared.
		switch (pendingType) {
		case PERMISSION_REQUEST_CODE_WITH_RINGTONE:
			startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_CODE_WITH_NOTIFICATION_SOUND:
			startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_CODE_WITH_ALARM:
			startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the first fully visible row (0 if none) for refreshAdapter to scroll back to, and
	 * also stores the playlist's playback state name and current index; it runs in onPause and
	 * before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index;
			
			/*
			 * First try to get the view closest to the top edge of the screen.
			 */
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);

			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt(SAVED_FIRST_ITEM_IDX, index);
					if (playlist != null) {
						edit.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(SAVED_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	private static final String SAVED_TRACK = "currentTrack"; 
	private static final String SAVED_FIRST_ITEM_IDX = "listIndex";
	private static final String SAVED_PLAYER_STATE = "playerState";
	
	/**
	 * False when either the service or the playlist is missing; otherwise it asks whether the
	 * service's playlist is the same as this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean r = false;
		
		if (audioService != null && playlist != null) {
			r = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return r;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Cancels any track info lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * After onServiceConnected this may be the very object the service holds, so changes to its
	 * index or modes reach the player directly.
	 */
	private Playlist playlist;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio469240_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Publishes a playlist built from an expander without resources as the manager's current
	 * playlist, then sends EXPAND with the resource array ids and the file name, and starts the
	 * spinner. The result arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING makes the manager
	 * store it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469240_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = "Audio469240/playlist_897663_532887_469240";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();

		// The same id as the resource-built playlist in onCreate, so both forms are treated as one
		// playlist.
		expander.playlistId = getClass().getName();
		Audio469240_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469240_track_files);

		intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469240_track_titles);
		intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469240_track_descriptions);
		intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469240_track_types);
		intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469240_playlist.json");
		intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}
	
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
	 * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 86400000 (24 hours) on a
	 * plain start and 0 when recreated with a track info lookup or dialog pending.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.action.LOAD", null, this, Audio469240_PlaylistManager.class);

		intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469240_playlist.json");
		intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.action.SAVE", null, this, Audio469240_PlaylistManager.class);

		intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469240_playlist.json");
		// The intent carries only the file name, so the playlist to save must be published to the
		// manager before the service starts.
		Audio469240_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/*
	 * Carries the current position of the service's playlist over to a
	 * newly loaded playlist and hands that playlist to the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Only acts when both the service and the new list exist. If the service holds no list,
		// the new list is handed over without changes.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				// When the service's list is not equal to the activity's current list and is not
				// the same playlist as the new one, the method returns and the service keeps its
				// list.
				if (! current.isEqualTo(playlist)) {
					if (! current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is used if it points at the service's current item;
					// otherwise the new list is searched by item, then by URL. For example, an
					// index of -1 with current item URL "x" at position 2 of the new list gives 2.
					if (index == -1 || ! AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a list, even if no index
				// was carried over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Before the menu exists, the request is only recorded, and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The recorded request is cleared even without a menu item, so a later menu creation does
		// not start the spinner again.
		refreshAnimating = false;
	}
	
	/**
	 * Binding runs in stages. The service is taken from the binder's reference, the controls are
	 * refreshed, the blinking resumes if the player is paused on this playlist, and then the
	 * playlists are reconciled.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlayerControls();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// An empty service gets this playlist without auto-start. If the service already
				// holds this playlist, the activity adopts the service's object so both share
				// index and state, and the adapter switches to it. A different non-empty playlist
				// is left alone.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(p)) {
					playlist = p;
					audioService.startIndex = 0; 
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// An explicit auto-play index wins over pendingAutoPlay, which plays track 0; both
				// are cleared so auto-play happens once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old service.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once connected, the cache service is given its current store and loads this
			// activity's cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrent("audio_cache.dat");
			cacheService.load("Audio469240_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheState = null;
		}
	};

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attach(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Builds the player controls, the list and the playlist. The playlist is either waited for
		// from a busy manager, loaded from its saved file, or built at once from resources.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio469240_activity_title);
		boolean is_return = false;
		// The controls layout is inflated into a stub; with an inflated id of -1 (NO_ID), the
		// inflated root keeps the id from its own layout.
		ViewStub vs = findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(-1);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}
		ImageButton ib;
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ib = findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		/*
		 * RecyclerView specific code.
		 */
		recyclerView.setHasFixedSize(true);
		// Rows are laid out vertically, and the same manager is used by savePlaybackState to find
		// the first visible row.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelResId == -1) {
			appLabelResId = AppInfo.getLabelResId(this);
		}
		// A restored trackInfoItem means a lookup was in progress, so is_return stops the next
		// load from accepting a cached playlist up to a day old.
		if (savedInstanceState != null) {
			Bundle b = savedInstanceState;
			showingTrackInfo = b.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = b.getString(LAST_BAD_HTML);
			trackInfoItem = b.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				is_return = true;
			}
			trackInfoTitle = b.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = b.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = b.getString(TRACK_INFO_ARTIST);
			trackInfoYear = b.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = b.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = b.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = b.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = b.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			refreshAnimating = b.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = b.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = b.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		/*
		 * Get playlist info from intent
		 */
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
			
		// While the manager is already loading or expanding, no new request is sent and the result
		// comes through the receiver registered in onStart; the flags are computed only on a fresh
		// start, since restored ones are otherwise kept.
		if (Audio469240_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio469240_track_types, R.array.Audio469240_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio469240_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio469240_track_types, R.array.Audio469240_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge;
				
				// A fresh start accepts a saved playlist up to 86400000 ms (24 hours) old; a
				// return to a pending or open track info dialog passes 0 instead.
				if (! is_return && ! showingTrackInfo) {
					maxAge = 86400000L;
				} else {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expansion is built from the resource arrays right here
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.key = "Audio469240/playlist_897663_532887_469240";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio469240_track_files, R.array.Audio469240_track_titles,
						R.array.Audio469240_track_descriptions, R.array.Audio469240_track_types);

				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Theme colors are applied now and may be replaced later by onToolbarSwatchReady.
		applyColorScheme(-1);
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
	 * saved scroll position, and then handles any pending auto-play once the service is bound.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469240));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Reads the same per-activity file that savePlaybackState writes.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);

		if (pref != null) {
			int index = pref.getInt(SAVED_FIRST_ITEM_IDX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			boolean playing_playlist = false;

			if (autoPlayTrack >= 0) {
				Playlist p = audioService.getPlaylist();

				playing_playlist = playlist.isSamePlaylist(p);
				// Auto-play starts only if the service is stopped, or paused on another playlist,
				// so a playlist already playing is not interrupted; the request is cleared either
				// way.
				if (audioService.isStopped() || (audioService.isPaused() && !playing_playlist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				Playlist p = audioService.getPlaylist();

				playing_playlist = playlist.isSamePlaylist(p);
				if (audioService.isStopped() || (audioService.isPaused() && !playing_playlist)) {
					playTrackAt(0);
				}
			} else {
				// Without an auto-play request there is nothing left to do.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATUS_TEXT = "StatusText";
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Managed dialog ids: 2 shows the track info and 3 shows progress during the lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a request is pending,
		// it continues with the storage permission check; otherwise the request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					applyRingtoneWithPermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// Request codes 1 to 3 come from applyRingtoneWithPermission; a grant starts the ringtone
		// service for the track kept in pendingTrackIndex. The pending values are cleared
		// afterwards in every case, including a denial.
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_WITH_RINGTONE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_CODE_WITH_NOTIFICATION_SOUND:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_CODE_WITH_ALARM:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * These codes double as the sound type picked from the context menu, whose groups 1 to 3 use
	 * the same numbers.
	 */
	private static final int PERMISSION_REQUEST_CODE_WITH_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_WITH_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_CODE_WITH_ALARM = 3;
	private int pendingTrackIndex = -1;
	private int pendingType = -1;
	
	private void startSetRingtoneService(int trackIndex, int type) {
		// Needs mounted external storage and a valid track index. Live streams are refused, and so
		// is a ringtone on a device with no phone radio; every failure shows a long toast naming
		// the reason.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService gets the item, the playlist folder and the
							// RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							
							intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing telephony manager counts as having phone service.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private String getRingtoneTypeName(int type) {
		int nameId;
		
		// Only the three RingtoneManager types have a name; anything else throws
		// IllegalArgumentException.
		switch (type) {
		default:
			throw new IllegalArgumentException("Invalid type: " + type);

		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		}
		return getString(nameId);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or at 0 when there is no playlist.
			if (id == R.id.play) { 
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = ((playlist != null)? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventAction();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) { 
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) { 
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) { 
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) { 
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) { 
				// The stored mode decides the toggle: SEQUENTIAL turns shuffle on, any other mode
				// turns it off.
				Playlist.ShuffleMode mode = loadShuffleMode();
				
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = loadRepeatMode();
				
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative positions, as for rows no longer in the adapter, are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index first, so the selection moves even when nothing plays. Playback needs
	 * both an adapter item at that index and a service; the play intent carries the index.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0; 
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind, and onServiceConnected
			// refreshes the controls.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	private static String getEventAction() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The item id carries the track index and the group id the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), which onContextItemSelected decodes. The ringtone entry
	 * also requires a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		AudioItem track;

		if (playlist != null && playlist.isValidIndex(index)) {
			track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so state can be kept; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is visible it is forced onto the action bar with its icon; otherwise it is
		// removed.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is started now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu checks are set from the stored modes rather than
		// from the playlist.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				int id;
				Playlist.ShuffleMode mode;

				mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = loadRepeatMode();
				
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The shuffle items leave handled false, so the base class also receives them after the
		// mode is set.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		// The repeat items only work when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.share:
			String shareText = null;

			// Share text comes from the service's current title as "listening to" plus the URL for
			// remote items, otherwise from the selected playlist item, and as a last resort from
			// the app name.
			if (audioService != null && audioService.hasTrack()) {
				String text = audioService.getCurrentTitle();

				if (text != null
						&& text.length() > 0
						&& !text.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, text);
				} else {
					shareText = "";
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = formatNowPlaying(playlist.getCurrentItem());
			} else {
				shareText = "";
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			handled = true;
			// This item always only shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			handled = true;
			// The scroll position is stored before the playlist is expanded again, so the list can
			// return to the same place.
			savePlaybackState();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The seek bar is looked up again on every call. Without a service on this playlist, every
	 * control is reset to the idle, no-track state.
	 */
	private void updatePlayerControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean regular_player;

			regular_player = isPlayingCurrentPlaylist();

			if (audioService == null || !regular_player) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// With a track loaded, the bar's maximum is the duration. The title is replaced
				// only if the view was never cached or the title is missing or shows no_track, so
				// a title set by a broadcast is kept.
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					String timeString;

					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						timeString = TimeFormatter.format(totalTime);
					} else {
						timeString = "0:00";
					}
					setTotalTime(timeString);
					// Starts progress polling while playing; progressUpdater then keeps itself
					// going.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks only while this playlist is playing, but the time label
				// follows the thumb in all cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						;
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						;
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dev.app.nawal.zoghbi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.nawal.zoghbi.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.nawal.zoghbi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.nawal.zoghbi.Audio469240.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && ! Audio469240_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even if the connection has not arrived yet, since bindService was already
		// called.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list's scroll position every time the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Catches up with the manager on restart: an EXPANDED status triggers a fresh expansion
		// and a SAVED one a load of up to 24 hours' age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlist_status = Audio469240_PlaylistManager.readStatus(this);
			if (playlist_status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlist_status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The dialog's current scroll offset is captured from the live view, so a recreated dialog
		// reopens at the same place.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Formats "title (artist, album, year)", skipping missing parts, and adds a remote item's URL
	 * after a space. For example, title "Song", artist "A" and year "1999" with no album give
	 * "Song (A, 1999)". Without a title the URL alone is used, and a null item gives an empty
	 * part; the result always goes through the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String result = "";

		if (item == null) {
			return getString(R.string.listening_to, result);
		}

		if (item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean has_artist = (artist != null && artist.length() > 0);
			boolean has_album = (album != null && album.length() > 0);
			boolean has_year = (year != null && year.length() > 0);

			if (has_artist || has_album || has_year) {
				String details = "";

				result = item.title + " (";
				if (has_artist) {
					result += artist;
					if (has_album) {
						details = ", " + album;
					}
					if (has_year) {
						details += ", " + year;
					}
				} else {
					if (has_album) {
						details = album;
						if (has_year) {
							details += ", " + year;
						}
					} else {
						if (has_year) {
							details = year;
						}
					}
				}
				result += details + ")";
			} else {
				result = item.title;
			}
			if (item.isRemote()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += item.url;
			}
		} else if (item.url != null && item.url.length() > 0) {
			result = item.url;
		} else {
			result = "";
		}
		return getString(R.string.listening_to, result);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index given in onCreateContextMenu, and the group id picks the
		// action.
		int trackIndex = menuItem.getItemId();

		if (trackIndex != -1) {
			AudioItem track;
			int groupId = menuItem.getGroupId();

			// Info stores the track and shows the progress dialog; onPrepareDialog starts the
			// actual lookup.
			if (groupId == 6) {
				/* Track info */
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
					if (track != null) {
						track.source.isLive();
						trackInfoItem = track;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				return true;
			}

			switch (groupId) {
				case 1:
					/* Set as ringtone */
					if (ringtoneEnabled) {
						// With write access already granted, only the storage permission is
						// checked; otherwise the user is first sent to the system settings screen.
						if (canWriteSettings()) {
							applyRingtoneWithPermission(PERMISSION_REQUEST_CODE_WITH_RINGTONE, trackIndex);
						} else {
							applyRingtoneWithPermissionRequest(PERMISSION_REQUEST_CODE_WITH_RINGTONE, trackIndex);
						}
						return true;
					}
					break;
				case 2:
					/* Set as notification sound */
					if (notificationEnabled) {
						if (canWriteSettings()) {
							applyRingtoneWithPermission(PERMISSION_REQUEST_CODE_WITH_NOTIFICATION_SOUND, trackIndex);
						} else {
							applyRingtoneWithPermissionRequest(PERMISSION_REQUEST_CODE_WITH_NOTIFICATION_SOUND, trackIndex);
						}
						return true;
					}
					break;
				case 3:
					/* Set as alarm sound */
					if (alarmEnabled) {
						if (canWriteSettings()) {
							applyRingtoneWithPermission(PERMISSION_REQUEST_CODE_WITH_ALARM, trackIndex);
						} else {
							applyRingtoneWithPermissionRequest(PERMISSION_REQUEST_CODE_WITH_ALARM, trackIndex);
						}
						return true;
					}
					break;
				case 4:
					/* Share */
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							String nowPlayingText;

							if (item != null) {
								nowPlayingText = formatNowPlaying(item);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				// Downloads the track and then plays it. The play PendingIntent carries the track
				// index, playlist id, manager prefix, track title and a second PendingIntent that
				// reloads the saved playlist file. Fresh request codes from IdGenerator.next()
				// keep the PendingIntents from being merged with earlier ones.
				case 11:
					/* Download, then play */
					if (playlist != null) {
						track = playlist.getItem(trackIndex);
						if (track != null && track.isCacheable() && ! track.source.isLive()) {
							int request_code = IdGenerator.next();
							Playlist p = playlist;
							String playlist_title = track.title;
							Intent play_intent = new Intent("com.dev.app.nawal.zoghbi.audio.action.PLAY", null, this, AudioService.class);
							PendingIntent pending_intent;

							play_intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", trackIndex);
							play_intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
							if (p != null) {
								play_intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_ID", p.id);
							}

							play_intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_MANAGER_PREFIX", Audio469240_PlaylistManager.getActionPrefix());
							if (playlist_title != null && !playlist_title.isEmpty()) {
								play_intent.putExtra("com.dev.app.nawal.zoghbi.extra.TITLE", playlist_title);
							}

							Intent load_intent = Audio469240_PlaylistManager.createLoadIntent(this, "Audio469240_playlist.json");
							PendingIntent load_pending_intent = PendingIntent.getService(
									this, IdGenerator.next(), load_intent, 0);
							play_intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_LOAD_INTENT", load_pending_intent);

							pending_intent = PendingIntent.getService(this, request_code,
									play_intent, 0);

							if (pending_intent != null) {
								// The bound cache service downloads directly; without it, a
								// DOWNLOAD intent carries the same autoplay PendingIntent.
								if (cacheService != null) {
									cacheService.download(track.url, false, true, pending_intent);
								} else {
									Intent cache_intent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									cache_intent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", track.url);
									cache_intent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", true);
									cache_intent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT", pending_intent);
									startService(cache_intent);
								}
								getEventAction();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12:
					/* Download */
					if (playlist != null) {
						track = playlist.getItem(trackIndex);
						if (track != null && track.isCacheable() && ! track.source.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(track.url);
								return true;
							}
							Intent cache_intent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);

							cache_intent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", track.url);
							cache_intent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", false);
							startService(cache_intent);
							return true;
						}
					}
					break;
				case 13:
					/* Cancel download */
					if (playlist != null && cacheService != null) {
						track = playlist.getItem(trackIndex);
						if (track != null) {
							cacheService.cancelDownload(track.url);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					/* Play */
					playTrackAt(trackIndex);
					getEventAction();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					/* Pause */
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 17:
					/* Stop */
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
						audioService.startIndex = 0; 
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 18:
					/* Reset progress */
					if (audioService != null && playlist != null) {
						boolean changed = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					/* Delete from cache */
					if (playlist != null) {
						track = playlist.getItem(trackIndex);
						if (track != null) {
							if (cacheService != null) {
								cacheService.delete(track.url);
								return true;
							}
							Intent cache_intent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);

							cache_intent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", track.url);
							startService(cache_intent);
							return true;
						}
					}
					break;
				// Unknown groups go to the base class; every other case that breaks out of the
				// switch still reports the item as handled.
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		default:
			break;
		case DIALOG_TRACK_INFO:
			// Each section's heading, divider and text are shown together when its value is
			// non-empty and hidden together otherwise.
			if (! showingTrackInfo || trackInfoView == null) {
				break;
			}

			TextView tv;

			tv = trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				String title;

				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}
				tv.setText(title);
			}
			View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
			View artist_line = trackInfoView.findViewById(R.id.artist_line);
			tv = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artist_heading != null) {
					artist_heading.setVisibility(View.VISIBLE);
				}
				if (artist_line != null) {
					artist_line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (artist_heading != null) {
					artist_heading.setVisibility(View.GONE);
				}
				if (artist_line != null) {
					artist_line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			View album_heading = trackInfoView.findViewById(R.id.album_heading);
			View album_line = trackInfoView.findViewById(R.id.album_line);
			tv = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (album_heading != null) {
					album_heading.setVisibility(View.VISIBLE);
				}
				if (album_line != null) {
					album_line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (album_heading != null) {
					album_heading.setVisibility(View.GONE);
				}
				if (album_line != null) {
					album_line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			View year_heading = trackInfoView.findViewById(R.id.year_heading);
			View year_line = trackInfoView.findViewById(R.id.year_line);
			tv = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (year_heading != null) {
					year_heading.setVisibility(View.VISIBLE);
				}
				if (year_line != null) {
					year_line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (year_heading != null) {
					year_heading.setVisibility(View.GONE);
				}
				if (year_line != null) {
					year_line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcast_heading != null) {
					shoutcast_heading.setVisibility(View.VISIBLE);
				}
				if (shoutcast_line != null) {
					shoutcast_line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcast_heading != null) {
					shoutcast_heading.setVisibility(View.GONE);
				}
				if (shoutcast_line != null) {
					shoutcast_line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			View description_heading = trackInfoView.findViewById(R.id.description_heading);
			View description_line = trackInfoView.findViewById(R.id.description_line);
			tv = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (description_heading != null) {
					description_heading.setVisibility(View.VISIBLE);
				}
				if (description_line != null) {
					description_line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// The scroll is restored in a posted runnable so it runs after the new text is
					// laid out; only a dialog with a description restores it.
					final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public final void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (description_heading != null) {
					description_heading.setVisibility(View.GONE);
				}
				if (description_line != null) {
					description_line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// For a live stream, a MetadataTask runs when isNewHtml accepts the URL; otherwise
				// the dialog shows the item with an empty result.
				if (item.source.isLive()) {
					if (isNewHtml(item.url)) {
						trackInfoItem = item;
						MetadataTask task = new MetadataTask(new Audio469240TrackResultListener(this, item));
						infoTask = task;
						task.execute(new String[] { item.url });
						break;
					}
					showTrackInfo(item, ResolvedTrack.empty());
					break;
				}
				trackInfoItem = item;
				InfoCallback result_listener = new Audio469240TrackInfoCallback(this, item);
				// An asset is read from the app's assets, prefixed by the playlist folder: folder
				// "audio" and URL "a.mp3" open "audio/a.mp3". If opening fails, the info is shown
				// with an empty result through the handler.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(result_listener);
					infoTask = assetTask;
					try {
						String url = item.url;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && ! "".equals(folder)) {
							url = folder + "/" + url;
						}
						AssetFileDescriptor afd = getAssets().openFd(url);
						assetTask.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, ResolvedTrack.empty());
								}
							});
						}
					}
					break;
				}
				// Every other item is looked up with a StreamInfoTask on its URL.
				StreamInfoTask streamTask = new StreamInfoTask(result_listener);
				infoTask = streamTask;
				streamTask.execute(new String[] { item.url });
			} else {
				// With no item to look up, as after a recreation where none was restored, the
				// progress dialog is removed on the next main-thread pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog pdialog;

		switch (id) {
		default:
			return super.onCreateDialog(id);
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);

			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Dismissing with OK or cancelling clears showingTrackInfo, so
									// the dialog is not reopened after recreation.
									showingTrackInfo = false;
								}
							}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GET_TRACK_INFO:
			pdialog = new ProgressDialog(this);
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the lookup and removes the dialog, so
					// the next request builds a new one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return pdialog;
		}
	}

	/**
	 * The inflated track info layout, null until the info dialog is first created.
	 */
	private View trackInfoView;
}
