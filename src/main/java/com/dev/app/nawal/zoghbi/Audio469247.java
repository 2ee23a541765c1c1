/*
 * Runs a screen that lists one audio playlist in a RecyclerView and controls its playback by
 * sending intents to AudioService, binding to that service to read its state. The playlist is
 * built straight from the track resource arrays, or, when it is expandable, comes from
 * Audio469247_PlaylistManager, which loads or expands it in a service and answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new list and a synced service playlist.
 * onStart binds the service and registers three local receivers, and onStop undoes both, so
 * service broadcasts reach the screen only between those calls. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local playlist and the service's playlist. Row
 * context menus set sounds after storage and write-settings grants, share a description, manage
 * cached downloads, or open a track-info dialog filled by background tasks.
 */
package com.dev.app.nawal.zoghbi;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for the PlaylistAdapter rows, so every one of those events comes back into
 * a method of this class.
 */
public class Audio469247 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Obtained in onCreate; each receiver below is registered and unregistered through it, so its
	 * broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The list shown on screen. It is replaced by the playlist manager's result, or by the
	 * service's own instance when onServiceConnected finds both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Sound type waiting for a permission answer (1 ringtone, 2 notification, 3 alarm) and the row
	 * it is for; -1 means nothing is pending, and the permission flows reset both once they finish
	 * or are declined.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; most methods check it for
	 * null because the bind completes some time after onStart.
	 */
	private AudioService audioService;
	/**
	 * Filled in by cacheConnection when the cache service connects; while it is null the download
	 * and delete actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheApi pendingCallback;

	/**
	 * Cached so updatePlayButtons can swap them without looking them up on every state change.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Toggles the current-time view through the runnable built in the constructor; startTicker and
	 * stopTicker drive it while playback is paused.
	 */
	private BlinkController blinker;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Starting color, replaced by applyToolbarColors with the toolbar accent or the toolbar
	 * theme's primary color.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * bindPending covers the gap between bindService and onServiceConnected, so onStart does not
	 * bind twice and onStop still unbinds a request that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Feature switches read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu
	 * to offer or hide each sound, share and share-menu action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Non-null exactly while registered; onStart creates them only when null and onStop
	 * unregisters and nulls them.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Resolved once in onCreate and used to name the app in the fallback share text.
	 */
	int appLabelResId = -1;

	/**
	 * Flipped by the blinker on each tick; the tick shows the time view when it is true and hides
	 * it when false.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Looked up lazily by the setters and updateControls; onStop drops seekBar and titleView so
	 * they are found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int rotation = -1;
	private static boolean enabled = true;
	private static ActivityHelper themeHelper = new ActivityHelper();
	private CacheSyncTask cacheTask;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; refreshList or
	 * onServiceConnected consumes it, whichever first finds both a playlist and a bound service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks refreshList or onServiceConnected to start track 0; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private String statusText;
	private boolean playlistExpandable;

	/**
	 * Content of the track-info dialog; saved in onSaveInstanceState and restored in onCreate so
	 * the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Background task fetching track info and the item it is for; a non-null pendingItem in the
	 * bundle makes onCreate treat the start as a restore.
	 */
	BaseLoadTask pendingTask;
	AudioItem pendingItem;
	/**
	 * Compared by isNewUrl to decide whether live-stream metadata must be fetched again; saved
	 * under the LastBad7Html key.
	 */
	volatile String lastUrl;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean showRefreshProgress;
	/**
	 * Decides whether the options menu keeps the refresh item at all; true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * Refresh item of the current options menu, or null when the menu has not been built or has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys in two stores: shuffle and repeat modes go to the named preferences from getPrefs,
	 * while list position, current track and player state go to the activity's own getPreferences
	 * file.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";

	/**
	 * Name of the shared preferences file returned by getPrefs.
	 */
	private static final String PREFS_AUDIO_ACTIVITY = "com.dev.app.nawal.zoghbi.AudioActivity";

	/**
	 * The blinker is built in the constructor so it exists before any lifecycle callback can call
	 * startTicker or stopTicker.
	 */
	public Audio469247() {
		// Blinks the current time while playback is paused
		blinker = new BlinkController(new Runnable() {
			// Does nothing until setCurrentTimeText has looked up the time view. Each run applies
			// the flag and then inverts it, so successive runs alternate visible and invisible.
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds share text for an item: the title, then the non-empty artist, album and year in
	 * parentheses joined by commas, then the URL for remote items. For example title Song, artist
	 * A, no album and year 1999 gives Song (A, 1999); a title with none of the three gives just
	 * Song. With no title only the URL is used, and a null item leaves the text empty. The result
	 * is passed through the listening_to format string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
				boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
				boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

				// Make a nicely formatted description
				if (hasArtist || hasAlbum || hasYear) {
					description = title + " (";
					if (hasArtist) {
						description += trackArtist;
						if (hasAlbum) {
							description += ", " + trackAlbum;
						}
						if (hasYear) {
							description += ", " + trackYear;
						}
					}
					else // no artist
					{
						if (hasAlbum) {
							description += trackAlbum;
							if (hasYear) {
								description += ", " + trackYear;
							}
						}
						else if (hasYear) {
							description += trackYear;
						}
					}
					description += ")";
				}
				else {
					description = title;
				}
				// Remote items also carry their URL, separated by a space when text is already
				// there.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.url;
				}
			}
			else // no title
			{
				// Without a title the URL alone is used; a null or empty URL leaves the
				// description empty.
				String itemUrl = item.url;
				if ((itemUrl != null) && (itemUrl.length() > 0)) {
					description = item.url;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the four track resource arrays
	 * and save it afterwards. The expander carries the saved shuffle and repeat modes and this
	 * class name as playlist id, and it is handed over through the manager's static current
	 * playlist before the service is started. The answer arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, both of which hide the refresh progress shown here.
	 */
	private void expandPlaylist() {
		Intent savePlaylist = new Intent("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio469247_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same key as the resource-built playlist in onCreate.
		expander.key = "Audio469247/playlist_897663_532887_469247";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio469247_PlaylistManager.setCurrentPlaylist(expander.build());

		savePlaylist.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio469247_track_files);
		savePlaylist.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio469247_track_titles);
		savePlaylist.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio469247_track_descriptions);
		savePlaylist.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio469247_track_types);
		// Output file shared with loadPlaylist, savePlaylistState and the download-and-play reload
		// intent.
		savePlaylist.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469247_playlist.json");
		savePlaylist.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(savePlaylist);
		showRefreshAction();
	}

	/**
	 * Sets the row's sound once WRITE_EXTERNAL_STORAGE is granted. sound is 1, 2 or 3 and doubles
	 * as the permission request code, which onRequestPermissionsResult maps back to a
	 * RingtoneManager type. The type and index are stored first because the rationale dialog and
	 * the permission request answer later through callbacks.
	 */
	private void setSoundWithPermission(int sound, int index) {
		pendingType = sound;
		pendingItemIndex = index;

		// If we have permission to write, just use the setAsSound method
		int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the permission, a rationale dialog comes first when the system asks for one; its
		// OK button requests the permission and Cancel or dismissal clears the pending state.
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			// See if we need to show a rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show rationale to the user
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								String[] permissionArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

								// pendingType is the request code, so the answer lands in the
								// matching case of onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio469247.this, permissionArray, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(rationale, listener, cancelListener);
			}
			else // request permission
			{
				ActivityCompat
					.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
			}
		}
		else // permission already granted
		{
			// Permission already held: 1, 2 and 3 map to the ringtone, notification and alarm
			// types and take effect at once; any other value does nothing.
			switch (sound) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared here because no permission callback will follow.
			pendingType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Settings.System.canWrite exists only from API 23; below that writing system settings needs
	 * no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Asks the user to allow writing system settings before a sound is set. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * with setSoundWithPermission once access is granted; Cancel or dismissal clears the pending
	 * state.
	 */
	private void setSoundWithWritePermission(int sound, int index) {
		pendingType = sound;
		pendingItemIndex = index;

		String rationale = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent write_settings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						write_settings.setData(Uri.parse("package:com.dev.app.nawal.zoghbi"));
						// Request code 50 is the one onActivityResult checks for.
						startActivityForResult(write_settings, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(rationale, listener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument; the
		// cancel listener covers dismissal by back press or touch outside.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reuses one Toast so quick successive messages replace each other instead of queueing; null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio469247_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable when the theme helper reports it for the material
		// theme.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// -1 means no toolbar color was supplied, so the controls bar keeps its background; the
		// accent is still applied, and applyToolbarColors resolves -1 from the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsView = findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	private void applyToolbarColors(int accentColor) {
		// With no accent, the primary color of the toolbar theme is used; if that theme attribute
		// is not set the field keeps its previous value.
		if (accentColor == -1) {
			// If there is no accent color specified, find the appropriate color based on the toolbar theme
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context secondaryColor = ThemeUtils.getThemedContext(this, themeId);
				this.accentColor = ThemeUtils.getPrimaryColor(secondaryColor);
			}
		}
		else {
			this.accentColor = accentColor;
		}

		// Use a more blended color for the shuffle/repeat icons
		iconColor = this.accentColor;
		// Shuffle and repeat icons take the toolbar theme's secondary color derived from the
		// accent when such a theme exists, and the accent itself otherwise.
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context secondaryColor = ThemeUtils.getThemedContext(this, themeId);
			iconColor = ThemeUtils.getSecondaryColor(secondaryColor, this.accentColor);
		}

		// Play, pause, previous, next, title and both time texts take the accent color; any view
		// the layout lacks is skipped.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.accentColor);
		}

		TextView timeTextView = findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(this.accentColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Only the shuffle and repeat indicators use the blended icon color.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView durationTextView = findViewById(R.id.time_total);
		if (durationTextView != null) {
			durationTextView.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does nothing
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Re-attaches the ad layout once the base class reports a delayed ad load.
		AdManager.attach(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the controls and list, restores saved dialog and refresh state, reads the autoplay
	 * request and then picks the playlist source: the manager when the playlist is expandable, the
	 * resource arrays otherwise, or nothing yet when the manager is already loading or expanding,
	 * in which case its broadcast delivers the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio469247_activity_title);

		// Inflate the music controls stub, save references, and add event listeners
		ViewStub controls = findViewById(R.id.music_controls);
		// The stub is inflated once; setInflatedId(View.NO_ID) lets the inflated layout keep its
		// own id, and the stub is hidden if inflation yields nothing.
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Each control found is routed to onClick; a control missing from the layout is skipped.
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

		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The row list; other methods assume it is non-null once onCreate has run.
		recyclerView = findViewById(R.id.recycler);

		// Fixed size will improve performance if you know that changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once per instance.
		if (appLabelResId == -1) {
			appLabelResId = AppInfo.getLabelResId(this);
		}

		// Becomes true when the track-info dialog or its loading step was showing before
		// recreation.
		boolean restoringPlaylist = false;
		// Restores the dialog text, refresh flags and last title saved by onSaveInstanceState
		// under the same keys.
		if (savedInstanceState != null) {
			// Restore track info state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringPlaylist = showingTrackInfo;
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on the label straight away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Refresh flags are restored here so onCreateOptionsMenu can rebuild the menu as it
			// was.
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent names no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load the playlist from the playlist manager files or from resources
		autoPlayPending = false;
		// When the manager is idle, the track types and files decide whether the playlist must be
		// expanded.
		if (!Audio469247_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio469247_track_types,
				R.array.Audio469247_track_files);

			// needRefresh keeps the refresh menu item. The manager answers with PLAYLIST_LOADED,
			// or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
			if (playlistExpandable) {
				needRefresh = true;

				// Load the playlist from cache or expand it
				boolean needReload = !showingTrackInfo && !restoringPlaylist;
				// A plain start passes 86400000 ms, one day, as the maximum age; while a
				// track-info dialog is being restored 0 is passed instead, and the manager judges
				// the saved copy with that value.
				loadPlaylist(needReload ? 86400000L : 0L);
			}
			else // Expanding is not needed
			{
				// Create a new playlist from resources and restore shuffle and repeat modes
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same key, mode sources and playlist id as expandPlaylist, but filled directly
				// from the resource arrays.
				expander.key = "Audio469247/playlist_897663_532887_469247";
				expander = expander
					.withResources(this, R.array.Audio469247_track_files, R.array.Audio469247_track_titles,
						R.array.Audio469247_track_descriptions, R.array.Audio469247_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				// Installs the new list in the adapter and serves any autoplay request if the
				// service is already bound.
				refreshList();
			}
		}
		else // Loading or expanding the playlist
		{
			// A fresh start while the manager is busy still needs the expandable and refresh
			// flags; after recreation they came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio469247_track_types, R.array.Audio469247_track_files);
				needRefresh = playlistExpandable;
			}

			// Continue showing the refresh progress
			boolean isExpanding = Audio469247_PlaylistManager.isExpanding(this);
			// Keeps the refresh progress visible across recreation while an expansion is running.
			if (isExpanding) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, findViewById(R.id.contentAdLayout));

		// Remember current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// Colors the controls from the theme before any toolbar swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on each start so a change made elsewhere applies when the screen returns.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service unless we already are bound to it
		// or a pending bind request has not completed
		if (!serviceBound && !bindPending) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			bindPending = true;

			Intent bindIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.START", null, this,
				AudioService.class);
			// Player type 0 matches the value the play button sends.
			bindIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent, so a start without a prior
		// stop does not register a duplicate.
		if (audioReceiver == null) {
			// Install custom service broadcast receiver(s)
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
			// Create a local broadcast receiver to receive ringtone setting broadcasts
			IntentFilter filter = new IntentFilter("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Receives the manager's load, save, expand and error results for this playlist only,
		// since the actions carry the Audio469247 prefix.
		if (playlistReceiver == null) {
			// Create a local broadcast receiver to receive playlist manager broadcasts
			IntentFilter filter = new IntentFilter(
				"com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Syncs the controls at once; while the service is not yet bound they show the idle state
		// until onServiceConnected calls this again.
		updateControls();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds, and unregisters the three receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// If we have a playlist that is expandable, save the playlist to local storage
		// to restore it when this activity resumes.
		if (playlistExpandable && !Audio469247_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		// Stop this task if it was running
		if (cacheTask != null) {
			// Cancelled with interruption so its loop, which checks isCancelled, ends early.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || bindPending) {
			// A pending bind is unbound too, since bindService has already registered the
			// connection.
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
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

		// Dropped so updateControls and setTrackTitle look them up again after the next start.
		titleView = null;
		seekBar = null;
		// Collapses the refresh action and clears the pending progress request.
		hideRefreshAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Items marked handled return true; repeat items count as handled only when a playlist exists,
	 * and items not marked handled are offered to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position and current track are saved before the playlist is rebuilt.
				savePlaybackState();

				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				// The stop intent goes to the service's own class with its own stop action.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				applyShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				applyShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat choices apply only once a playlist exists.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					applyRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					applyRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					applyRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share:
				String description = "";

				// Prefers what the service is playing: its current title unless that is the
				// no_track text, plus the URL of a remote item.
				if ((audioService != null) && audioService.hasTrack()) {
					// Get the track description from the service
					String title = audioService.getCurrentTitle();

					if ((title != null) && (title.length() > 0) &&
						!title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Without a service track, the local playlist's current item is described
					// instead.
					AudioItem currentItem = playlist.getCurrentItem();

					description = describeTrack(currentItem);
				}

				// Use default description if track description can't be found
				if (description.length() == 0) {
					// Last resort: the listening_to text with the app's name.
					description = getString(R.string.listening_to,
						AppInfo.getAppName(this, appLabelResId));
				}

				// Plain-text share intent handed to whichever app the user picks.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * True only when the service is bound, a list exists and the service's playlist matches it;
	 * receivers and controls use it to ignore playback of a different playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Selects the track locally, then hands the whole playlist to the service and starts it at
	 * that index. The item comes from the adapter, so nothing is sent before refreshList has
	 * installed one, for an index with no item, or without a service. If the connection dropped
	 * (serviceBound false while audioService is still set), the same play intent is used to bind
	 * again and onServiceConnected refreshes the controls; otherwise they refresh at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The adapter is the source of the item, so its playlist must be installed before this
		// runs.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// Start the play service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service plays this index of the playlist it was just given.
			intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Clear the title view so it will be set again
			titleView = null;

			// Bind to the audio service if not already bound.
			if (!serviceBound) {
				// Marked pending so onStart and onStop treat this bind like their own.
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	/**
	 * Installs the playlist in the adapter, creating the adapter on first call, scrolls to the
	 * saved list position and then serves any autoplay request. Without a bound service the
	 * request is left for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469247));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		// Position saved by savePlaybackState in the activity's own preferences; 0 when none was
		// saved.
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// A requested track plays only if the service is stopped, or paused on another
			// playlist, so a paused track of this list is not replaced; the request is consumed
			// either way.
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no pending request there is nothing to start and autoPlayPending is left as
				// it is.
				if (!autoPlayPending) {
					return;
				}
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Handles the control bar; every action needs a bound service except previous and next, which
	 * move the local selection when the service is playing something else.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play always gives the service the current playlist and starts at its current index,
			// or 0 without a playlist; it is ignored when no service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list it moves the track itself; otherwise only the
				// local selection moves and the rows redraw to show it.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Same split as previous: the service advances its own list, otherwise the local
				// playlist advances as a manual step.
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle through 3 states
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
				// each with its own toast.
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns playlist manager broadcasts into screen changes: a loaded or expanded playlist
	 * replaces the local one, a missing saved playlist starts an expansion, and an expansion error
	 * hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old list; a service with no playlist counts as a match.
				boolean isPlaying = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes from preferences override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes its result through a static field rather than the broadcast.
				Playlist p = Audio469247_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's position is carried into the new list before the adapter shows
					// it.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Writes the reloaded list back through the manager.
					savePlaylistState();

					// The service is pointed at the new list only when it was playing the old one
					// or had none.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Make sure the music control buttons are showing the correct state.
					updateControls();
					// If this list is the paused one, the time view starts blinking as it does for
					// a Paused broadcast.
					if ((audioService != null) && isPlayingThisPlaylist()
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTicker();
					}
				}
			}
			else if ("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// Same handover as PLAYLIST_LOADED, without saving the list again.
				boolean isPlaying = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio469247_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Update the visual indicator to its non-refresh state
				hideRefreshAction();
			}
			else if ("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// lacks.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Update the visual indicator to its non-refresh state
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Nothing to do for either result
			if ("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls, but only while the service is playing
	 * this activity's playlist; broadcasts about another playlist are dropped before any action is
	 * handled.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Also false before the service is bound.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED".equals(action)) {
				// Reflect service state change in the views
				String statusString = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.STATE");
				intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a state name the enum lacks or a
				// missing extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
				switch (state) {
					// Preparing shows the new title, resets progress to 0:00 and stops blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayButtons(true);
						stopTicker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped clears the position and the title, but a label already showing
					// no_track keeps it.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopTicker();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes all controls and stops the blink.
					case Playing:
						updateControls();
						updatePlayButtons(true);
						stopTicker();
						break;
					// Paused shows the play button and starts the blink.
					case Paused:
						updatePlayButtons(false);
						startTicker();
						break;
					default:
						break;
				}

				// Force the item views to update their progress indicators
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seekbar position and time watch
				if (seekBar != null) {
					// Position in the same units as the duration set as the seek bar maximum.
					int seekPosition = intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track; while the service is stopped, real text is blanked
				// unless the label already shows no_track, matching the Stopped handling above.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.dev.app.nawal.zoghbi.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.dev.app.nawal.zoghbi.broadcast.ERROR".equals(action)) {
				// A service error replaces the track title.
				String error = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Runs when bindService connects: stores the service, refreshes controls, reconciles playlists
	 * and serves any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			// From here on onStop unbinds and playTrack skips rebinding.
			serviceBound = true;

			// Called before the playlist reconcile below, so it compares against the activity's
			// list as it stands at connect time.
			updateControls();

			// Reflect the currently playing track
			boolean isPlaying = (audioService != null) && Audio469247.this.isPlayingThisPlaylist();
			if (isPlaying) {
				AudioService.PlaybackState state =
					audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					startTicker();
				}
			}

			// A service with no or an empty playlist is given this one. One already holding the
			// same playlist keeps its instance, and the activity and adapter adopt it so both
			// share current index and state. A different non-empty playlist in the service is left
			// alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist activePlaylist = audioService.getPlaylist();
				if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
					// Pass the current playlist to the service if it had none
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(activePlaylist)) {
					// The activity now shares the service's instance.
					playlist = activePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}
				// Unlike refreshList, this plays the requested track without checking whether the
				// service is busy.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the saved modes, which do not depend on which playlist the service
			// holds.
			updateModeIcons();
		}

		// Only serviceBound is cleared; audioService keeps its reference, so playTrack can bind
		// again.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Called only rarely under low-memory conditions
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService: once connected it sets and loads the two cache file names
	 * given here.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.setCurrent("audio_cache.dat");
			cacheService.load("Audio469247_cache.dat");
		}

		// Clears the bound flag and the pending callback; cacheService keeps its reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Called only rarely under low-memory conditions
			cacheBound = false;
			pendingCallback = null;
		}
	};

	/**
	 * Row taps play the tapped row; negative positions such as RecyclerView.NO_POSITION (-1) are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Analytics strings are built only for taps that reach playTrack.
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action and item ids the row: 6 track info, 1 ringtone, 2
		// notification, 3 alarm, 4 share; onContextItemSelected reads both back. Invalid rows get
		// no menu entries.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				// Track info is only offered when the row has an item.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is only offered when hasPhoneService reports a phone.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the playlist row and the group id the action; groups 11 to 19 handle
	 * download, cache and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		boolean playbackStarted = false;
		Intent intent;

		// Menu items built without a row, such as the superclass's, keep their default handling.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		switch (groupId) {
			// Stores the item and opens the progress dialog; onPrepareDialog starts the task that
			// fetches its info.
			case 6: // track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						item.source.isLive();
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1: // ringtone
				if (ringtoneEnabled) {
					// Write-settings access is secured first, then storage permission;
					// onActivityResult chains the second step after the first.
					if (!canWriteSettings()) {
						setSoundWithWritePermission(1, position);
					}
					else {
						setSoundWithPermission(1, position);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						setSoundWithWritePermission(2, position);
					}
					else {
						setSoundWithPermission(2, position);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						setSoundWithWritePermission(3, position);
					}
					else {
						setSoundWithPermission(3, position);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					// Stays null when there is no playlist or item, so only the error toast
					// appears.
					intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(position);

						if (item != null) {
							// Same text builder as the playlist's current-track share.
							String description = describeTrack(item);

							// Use default description if track description can't be found
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Downloads the track through the cache service and hands it a pending play intent
			// carrying the track index, the playlist id, the manager's action prefix and a nested
			// pending intent that reloads the saved playlist file.
			case 11: // download and play
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);

					// Only cacheable, non-live items are downloaded.
					if ((item != null) && item.isCacheable() && !item.source.isLive()) {
						// PendingIntent treats intents with different request codes as distinct,
						// so each pending intent takes its own code from IdGenerator.
						int playId = IdGenerator.next();
						Playlist p = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.PLAY", null, this,
							AudioService.class);

						playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_MANAGER_PREFIX",
							Audio469247_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TITLE", title);
						}

						// The reload intent lets the service get the saved playlist back through
						// the manager.
						Intent loadIntent = Audio469247_PlaylistManager.createLoadIntent(this,
							"Audio469247_playlist.json");
						int loadId = IdGenerator.next();
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadId, loadIntent, 0);
						playIntent
							.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, playId, playIntent, 0);
						if (pendingPlayIntent != null) {
							// Without a bound cache service the same request goes out as an intent
							// with AUTOPLAY set.
							if (cacheService != null) {
								cacheService.download(item.url, false, true, pendingPlayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", true);
								downloadIntent
									.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT", pendingPlayIntent);

								startService(downloadIntent);
							}
							// Marks the request as playback so the analytics step below runs.
							playbackStarted = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						}
					}
				}
				break;
			// Download without playing; same eligibility test as group 11.
			case 12: // download
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);

					if ((item != null) && item.isCacheable() && !item.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.url);
						}
						else {
							Intent downloadIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs a bound cache service; there is no intent fallback.
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem item = playlist.getItem(position);

					if (item != null) {
						cacheService.cancelDownload(item.url);
					}
				}
				break;
			// Both choices play the row; how the source is chosen is left to the service.
			case 14: // play from cache
			case 15: // play from network
				playTrack(position);
				playbackStarted = true;
				break;
			case 16: // pause
				// Acts only when the service holds this playlist and the row is playable.
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position);

					if (isPlayingThisPlaylist) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position);

					if (isPlayingThisPlaylist) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // reset position
				// Seeks to 0 when this playlist is active and also zeroes the stored progress of
				// the row's URL; otherwise only the stored progress is reset, which needs the
				// cache service. Rows redraw only if something changed.
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position);

					if (isPlayingThisPlaylist) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(position), 0);
						changed = true;
					}

					if (changed) {
						// Force the item to update
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the row's cached file through the bound service, or through an intent when
			// it is not bound.
			case 19: // delete
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);

					if (item != null) {
						// Try to delete the file
						if (cacheService != null) {
							cacheService.delete(item.url);
						}
						else {
							intent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", item.url);

							startService(intent);
						}
					}
				}
				break;
			// Unknown groups keep the default handling.
			default:
				return super.onContextItemSelected(menuItem);
		}

		// Only the play actions build the analytics strings.
		if (playbackStarted) {
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Named store for shuffle and repeat modes, separate from the activity's getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_AUDIO_ACTIVITY, Activity.MODE_PRIVATE);
	}

	/**
	 * The stored name, or OFF when none was saved, is converted with valueOf, which throws on a
	 * name the enum lacks rather than returning null; the fallbacks below therefore apply only
	 * when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Get the saved repeat mode, if any
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		// Use the provided repeat mode if not found
		if (repeatMode == null) {
			// Fallback order: local playlist, then the service, then OFF.
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as the default and fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Get the saved playlist mode, if any
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		// Use the provided shuffle mode if not found
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis for it to judge the
	 * saved copy; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadPlaylist = new Intent("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.action.LOAD", null, this,
			Audio469247_PlaylistManager.class);

		loadPlaylist.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469247_playlist.json");
		loadPlaylist.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylist);
	}

	/**
	 * The playlist goes through the manager's static current playlist, which is set before the
	 * save service starts.
	 */
	private void savePlaylistState() {
		Intent savePlaylist = new Intent("com.dev.app.nawal.zoghbi.Audio469247.PlaylistManager.action.SAVE", null, this,
			Audio469247_PlaylistManager.class);
		savePlaylist.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469247_playlist.json");

		// Pass the playlist through a static property of the playlist manager
		Audio469247_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylist);
	}

	/**
	 * Stores the first fully visible row (0 when none) and, with a playlist, its playback state
	 * name and current index. commit writes synchronously, so the values are stored before onPause
	 * returns.
	 */
	private void savePlaybackState() {
		// Save the list position, playing track index and player state
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// Runs only when the layout manager exists; otherwise nothing is saved.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Treats a missing TelephonyManager as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this
			.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Hands newPlaylist to the service and carries over where the service stands. Both callers
	 * have already set the playlist field to newPlaylist. A service playing a different playlist
	 * keeps it untouched and nothing is changed. When the service's playlist is the same one, its
	 * current track is located in newPlaylist and made current, and newPlaylist also takes the
	 * service's playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Synchronize the service's active playlist with the given playlist,
		// keeping the current track if it can still be found.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.checkState();
				// A service instance equal to the playlist field needs no track lookup.
				if (!activePlaylist.isEqualTo((Object) playlist)) {
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service list's index 3 still holds the playing item, newPlaylist is
					// also set to 3.
					int trackIndex = activePlaylist.getCurrentIndex();
					if ((trackIndex == -1) || !AudioItem.areSameTrack(activePlaylist.getItem(trackIndex),
						audioService.getCurrentItem())) {
						// Try to find the track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Otherwise the playing item is searched in newPlaylist, first as an
							// item and then by URL; found at 5 gives index 5, not found gives -1
							// and leaves newPlaylist's index unchanged.
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// State is copied only when the service had a playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached with no service playlist too, in which case newPlaylist is handed over as
			// is.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Both icons follow the saved modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
	 * shuffle is turned on; the service's list is reshuffled only when it does not hold the same
	 * tracks as the local one. The icon, saved preference and optional toast follow.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p;
		// The service's playlist may be the same instance as the local one after
		// onServiceConnected adopted it.
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !p.hasSameTracks(playlist)) {
					p.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// Save the changed shuffle mode to persistent storage
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved by name so getShuffleMode can read it back with valueOf.
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent; any other mode resets the
	 * drawable and uses the blended icon color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service first, then the local playlist, the icon, the saved preference and the
	 * optional toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Update the service synchronously if it exists right now
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Update the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Update the visual indicator
		updateRepeatIcon(repeatMode);

		// Save the changed repeat mode to persistent storage
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
	 * and differ in tint, accent for ALL_TRACKS and icon color for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Needs a bound cache service, which maps the stored path to a file path before the existence
	 * check; null or empty paths give false.
	 */
	private boolean cachedFileExists(String filePath) {
		return (cacheService != null) && (filePath != null) && (filePath.length() > 0) &&
			new File(cacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Collapsing the action view ends the progress shown by showRefreshAction; the flag is cleared
	 * so onCreateOptionsMenu does not replay it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Before the menu exists the request is kept in showRefreshProgress and replayed by
	 * onCreateOptionsMenu; afterwards the refresh item's action view is expanded directly.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem == null) {
			showRefreshProgress = true;
		}
		else {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
	}

	/**
	 * Gives audio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages.
	 */
	private String getSoundTypeName(int type) {
		int resId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Any other type is a programming error and throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row has an item,
	 * the item is not a live stream and, for ringtones, that the device has a phone; each failed
	 * check shows a toast. When all pass, SetRingtoneService receives the item, the playlist
	 * folder and the type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
	 * broadcasts.
	 */
	private void setAsSound(int position, int type) {
		String state = android.os.Environment.getExternalStorageState();
		// The storage check comes first, so an unmounted card is reported even for an invalid row.
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot be stored as a sound file.
					if (item.source.isLive()) {
						String name = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, name, Toast.LENGTH_LONG).show();
					}
					else {
						// Ringtones can only be set on devices with a phone
						if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
							// The playlist folder goes along so the service can locate asset
							// files.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String name = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, name, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request codes 1 to 3 are the sound types from setSoundWithPermission; an empty grantResults
	 * array, as a cancelled request yields, counts as denied. The pending state is cleared for any
	 * request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// pendingItemIndex still holds the row chosen before the permission request.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Request code 50 is the write-settings screen; its result code is not consulted and
	 * canWriteSettings is checked directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continue with the pending request
				if ((pendingType != -1) && (pendingItemIndex != -1)) {
					// Continues with the storage permission step for the stored sound type and
					// row.
					setSoundWithPermission(pendingType, pendingItemIndex);
				}
			}
			else {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info and refresh state under the keys onCreate reads back. The scroll offset
	 * is written only while the dialog is showing, and onCreate then falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item whose info is being fetched survives recreation so onPrepareDialog can start
		// the task again.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * On return to a stopped screen an expandable playlist is refreshed: EXPANDED runs the
	 * expansion again and SAVED reloads with a maximum age of 86400000 ms, one day; other states
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio469247_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load the playlist items
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves list position and track on every pause so they are kept even if the process ends
		// later.
		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Builds the two managed dialogs; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dlg, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate progress dialog shown while the info task runs.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dlg) {
						// Cancelling stops the running info task and discards the dialog so the
						// next showing builds a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown: fills the info dialog from the trackInfo fields,
	 * or starts the task that gathers info for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each field's heading, divider and text are shown only for a non-empty value; a
				// missing title shows track_has_no_title instead.
				if (showingTrackInfo && (trackInfoView != null)) {
					// Title
					TextView text = trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
					}

					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView view = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout; the offset is the
							// restored one, or 0 for a new dialog.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// See if we need to restart the task to get info
				final AudioItem item = pendingItem;
				// Also runs after recreation, because pendingItem survives in the bundle.
				if (item != null) {
					if (item.source.isLive()) {
						// Live streams fetch metadata only when the URL differs from lastUrl;
						// otherwise the info shows without stream data.
						if (isNewUrl(item.url)) {
							pendingItem = item;
							// Show the stream status once it has been read
							MetadataTask task = new MetadataTask(new TrackLoadListener(this, item));
							pendingTask = task;
							task.execute(new String[]{item.url});
							return;
						}
						// An already-read stream shows only the title and description.
						showTrackInfo(item, ResolvedTrack.empty());
						return;
					}

					// Asset items are read from the app's assets, other items from their URL.
					pendingItem = item;
					if (item.isAsset()) {
						// Show the track info once the asset has been read
						AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
						pendingTask = task;
						try {
							String fileName = item.url;
							// The playlist folder prefixes the asset name when set, so folder
							// music and URL a.mp3 open music/a.mp3.
							String assetFolder = playlist != null ? playlist.folder : null;
							if ((assetFolder != null) && !"".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
							// On a missing or unreadable asset the task is dropped and the
							// title-only info is shown, posted so it runs after this callback
							// returns.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										showTrackInfo(item, ResolvedTrack.empty());
									}
								});
							}
						}
						return;
					}

					// Show the track info once the stream has been read
					StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadedCallback(this, item));
					pendingTask = task;
					task.execute(new String[]{item.url});
				}
				else {
					// No item to load, so the leftover progress dialog is removed once this
					// callback returns.
					if (handler != null) {
						handler.post(new Runnable() {
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Cancels any running info task and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item exists
	 * only when needRefresh is set, and a progress request made before the menu existed is
	 * replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the option menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Keeps the refresh item so show and hide can reach its action view later.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat sub-menu entries that match the saved modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			// Get the sub menu
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks the off entry; any other mode checks the on entry.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			// Get the sub menu
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unlisted mode check the off entry.
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = subMenu.findItem(resId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True for a non-null URL that differs from lastUrl; null never counts as new.
	 */
	private boolean isNewUrl(String url) {
		return (url != null) && !url.equals(lastUrl);
	}

	/**
	 * Clears the pending task and posts the dialog work to the handler, which runs it on the
	 * thread the activity was built on.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
		pendingTask = null;
		pendingItem = null;

		// Show details in a dialog
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String properties;

					// A real result adds the stream title under the item title after a blank line
					// and lists online state, current and unique listeners, peak and maximum
					// listeners and bitrate; the empty result gives just the item title.
					if ((info != null) && (info != ResolvedTrack.empty())) {
						// Get the shoutcast status, etc.
						String newline = System.getProperty("line.separator");
						String title;
						String serverName = info.getStreamTitle();
						if (serverName.length() > 0) {
							title = item.title + newline + newline + info.getStreamTitle();
						}
						else {
							title = item.title;
						}
						// Stored in fields so onPrepareDialog and onSaveInstanceState can use
						// them.
						trackInfoTitle = title;
						properties = getString(
							(info.online != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
							+ newline + getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
							+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
							+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
							+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					}
					else {
						// Just show the track title
						trackInfoTitle = item.title;
						properties = "";
					}

					trackInfoShoutcast = properties;

					// Show the track metadata
					trackInfoArtist = "";
					// Artist, album and year are blanked here, so the dialog shows only title,
					// stream properties and description.
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Must be set before showDialog, because onPrepareDialog fills the view only
					// while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Re-finds the seek bar and, when the service plays this playlist, fills duration, position,
	 * title and buttons, sets the seek listener and starts progressUpdater while playing.
	 * Otherwise every control returns to the idle state with the no_track title and the rows
	 * redraw.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a seek bar in the layout nothing here runs.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no label is cached yet, no status text
					// exists or it shows no_track, so an error text set earlier stays.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					String positionText;
					// -1 means no known position, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					// A duration of -1 likewise shows 0:00.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// The first tick is scheduled one second out; progressUpdater then reschedules
					// itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is active; the time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// Play or pause follows the service's current state.
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			// Idle state for a missing service or another playlist.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTicker();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Looks the seek bar up if onStop dropped it, then zeroes it and the time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * statusText keeps the last title even when the view is missing, so it can be saved and
	 * restored in onCreate.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Starts blinking the current time.
	 */
	private void startTicker() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the time view visible so stopping mid-blink does not leave it hidden; does nothing
	 * before the view has been looked up.
	 */
	void stopTicker() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When both buttons are found exactly one is visible: pause only when playing and this
	 * playlist is the service's, play otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();

		// Toggle the play and pause buttons
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * Polls the service each second while it plays and stops rescheduling itself once it is paused
	 * or stopped; updateControls starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService == null) return;

			if (seekBar == null) return;

			// -1 means no known position, shown as 0:00.
			int position = audioService.getPosition();

			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// The loop ends here once playback is not running.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Looks the time view up once and reuses it; the blinker depends on this lookup having
	 * happened.
	 */
	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Background pass that reconciles the cache service's record of each playlist URL with the
	 * files on disk and with what the audio service is playing, returning whether anything
	 * changed. The loops check isCancelled per item, so onStop's cancel ends them early, and
	 * onPostExecute redraws the rows only after an uncancelled run with changes.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio469247 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if ((playlist != null) && (activity.cacheService != null)) {
				// Cache and auto-download settings are read once for the whole pass.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The current item only counts when the service plays this playlist; otherwise
					// an empty item matches no row.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameTrack(currentItem);
							// A flagged entry whose file is gone or whose storage is off loses the
							// flag; an unflagged DOWNLOADED entry is flagged when its file exists
							// and reset to NONE otherwise.
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.flagged) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
										activity.cacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setFlag(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded when auto-download is on; a
								// PLAYING or STREAMING entry that is not this playlist's current
								// track becomes STOPPED.
								if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.downloadFile(item.url);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!isThisPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and unchanged when stopped.
							if (isThisPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the flag and file checks run.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Entries whose flag and file already agree are skipped without
								// counting as a change.
								if (cacheItem.flagged) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setFlag(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed so the untyped AsyncTask can return it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the pass reported changes and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
