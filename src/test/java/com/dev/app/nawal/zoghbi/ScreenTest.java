/*
 * Runs the same Robolectric checks against every audio screen in AudioLauncher.SCREENS, with one
 * test instance per screen class. Each test opens the screen through a real activity controller.
 * settle() then drains the services the screen started: AudioService intents go to one shared
 * instance bound in setup, and every other service is built and has its onHandleIntent called by
 * reflection, with its intent recorded in ran. The click, menu and context-menu helpers all settle
 * afterwards, so assertions see the state after every job an action started. Setup clears the
 * screen manager's static playlist and gives every media source a 5000 ms duration; teardown
 * destroys the screen and stops any local HTTP server.
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Every job of the audio screens, from the launcher's side, on the shipped data. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * The "{0}" pattern names each run after the screen's simple name.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		for (Class<?> screen : AudioLauncher.SCREENS) {
			// Only the simple name is passed, and the constructor rebuilds the class from it, so
			// every screen must sit in this test's package.
			screens.add(new Object[] { screen.getSimpleName() });
		}
		return screens;
	}

	private final Class<? extends Activity> screen;
	/**
	 * The part of the name after "Audio" (for "Audio12" it is "12"). It builds file names, action
	 * prefixes and playlist keys, and it assumes every screen name starts with "Audio".
	 */
	private final String number;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Intents of the non-AudioService services that settle() ran, in start order; tests clear it
	 * to look at the work of a single action.
	 */
	private final List<Intent> ran = new ArrayList<Intent>();
	/**
	 * One AudioService shared by the binder handed to the screen and by the start commands, so the
	 * test inspects the same object the screen drives.
	 */
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private HttpServer server;
	/**
	 * Incremented for each start command delivered, so each onStartCommand call gets a distinct id
	 * starting at 1.
	 */
	private int startId;

	@SuppressWarnings("unchecked")
	public ScreenTest(String name) throws ClassNotFoundException {
		screen = (Class<? extends Activity>) Class.forName(ScreenTest.class.getPackage().getName() + "." + name);
		number = name.substring("Audio".length());
	}

	@Before
	public void startTheServices() throws Exception {
		// A manager keeps the list of its screen in a static field, which outlives a test.
		Method reset = Class.forName(screen.getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist",
				Playlist.class);
		reset.setAccessible(true);
		// The receiver is null because the method is static; the cast passes one null argument
		// instead of a null varargs array.
		reset.invoke(null, (Object) null);
		// MediaInfo(5000, 0) means a duration of 5000 ms and no preparation delay, which is why
		// the total time reads "0:05".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Asset descriptors are told apart by their offset in the APK, so a test can tag a track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// create() runs onCreate, and the binder returned by onBind is what the screen receives
		// when it binds, so it talks to this exact instance.
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	@After
	public void closeTheScreen() {
		// Receivers stay in the process-wide LocalBroadcastManager until the screen stops.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (server != null) {
			// Zero means the server does not wait for open exchanges.
			server.stop(0);
		}
	}

	/** Opens the screen from the launcher and lets the system run what it starts. */
	private void open() throws Exception {
		// setup() takes the screen through create, start, resume and visible, as a launch does;
		// settle() then runs the jobs started during creation.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		settle();
	}

	/** Idles the main looper, running each service the screen started, until nothing is left. */
	private void settle() throws Exception {
		// Each pass advances 100 ms of fake time so delayed posts run, then takes one started
		// service. Services that a worker starts are picked up on later passes, and the loop ends
		// only when the queue is empty.
		for (Intent next; ; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			Class<?> cls = Class.forName(next.getComponent().getClassName());
			if (cls == AudioService.class) {
				// Pre-increment gives the first command id 1.
				service.onStartCommand(next, 0, ++startId);
			} else {
				// The intent is recorded before the worker runs, so ran keeps the order in which
				// services were started.
				ran.add(next);
				@SuppressWarnings("unchecked")
				Service worker = Robolectric.buildService((Class<Service>) cls, next).create().get();
				// getDeclaredMethod looks only at cls itself, so each worker class must declare
				// onHandleIntent directly; setAccessible lifts its protected access.
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(worker, next);
			}
		}
	}

	private List<String> ranActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : ran) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/** Waits for a background lookup to hand its result to the main thread. */
	private void awaitDialog(int id) throws Exception {
		// The lookup runs on a real background thread, so this sleeps in real time for up to 500 ×
		// 10 ms, about 5 s, and idles the main looper to deliver the posted result.
		for (int i = 0; i < 500 && !shownDialogHas(id); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shownDialogHas(id));
	}

	private static boolean shownDialogHas(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The id check keeps an older dialog that lacks the view, such as a wait dialog, from
		// counting as the result.
		return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
	}

	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	/** Long-presses a row and picks the context-menu item of the group. */
	private void contextMenu(int row, int group) throws Exception {
		// The menu is built straight from the row's item view instead of from a real long press.
		// If several items share the group, the last one wins, because the loop keeps overwriting
		// picked.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		MenuItem picked = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				picked = menu.getItem(i);
			}
		}
		assertNotNull("context menu group " + group, picked);
		activity.onContextItemSelected(picked);
		settle();
	}

	private String sharedText() {
		// This consumes the next started activity, so each share must be read exactly once and in
		// order.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTheExpandedListThenLoadsTheSavedOne() throws Exception {
		open();
		// LOAD must run before EXPAND on a first open.
		String prefix = "com.dev.app.nawal.zoghbi.Audio" + number + ".PlaylistManager.action.";
		assertEquals(Arrays.asList(prefix + "LOAD", prefix + "EXPAND"), ranActions());
		PlaylistAdapter rows = (PlaylistAdapter) list().getAdapter();
		// Two tracks of the arrays, then the two that the .m3u entry stands for.
		assertEquals(4, rows.getItemCount());
		assertEquals("Placeholder tone 4", rows.getItem(3).title);
		// The expanded list is written to this file, and that saved file is why the second open
		// runs LOAD without EXPAND.
		assertTrue(activity.getFileStreamPath("Audio" + number + "_playlist.json").exists());

		controller.pause().stop().destroy();
		// Settling after destroy runs any jobs the teardown started, and ran is then cleared so
		// the second check sees only the second open.
		settle();
		ran.clear();
		open();
		assertEquals(prefix + "LOAD", ranActions().get(0));
		assertFalse(ranActions().contains(prefix + "EXPAND"));
		assertEquals(4, list().getAdapter().getItemCount());
	}

	@Test
	public void controlsDriveTheServiceAndFollowItsBroadcasts() throws Exception {
		open();
		// Row 1 is "Track 2".
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		settle();
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		// Two seconds of fake time let the shadow player advance and the screen's periodic update
		// show "0:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("0:02", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser is true, as for a drag, so the screen seeks the service to 4000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, service.getPosition());

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);

		// next moves from row 1 to row 2; two prev clicks then land on row 0, "Track 1".
		click(R.id.next);
		assertEquals("Placeholder tone 3", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Track 1", service.getCurrentItem().title);

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeAndAreKept() throws Exception {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(R.id.shuffle_mode_off);

		controller.pause().stop().destroy();
		// The screen is rebuilt to show that the shuffle and repeat choices survive a reopen;
		// invalidateOptionsMenu forces the menu to be rebuilt so its check states can be read.
		settle();
		open();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
		open();
		menu(R.id.share);
		String shared = sharedText();
		// Nothing plays yet: the list's current track is named.
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), shared);

		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		settle();
		menu(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Placeholder tone 3"), sharedText());

		// Group 4 shares the long-pressed row 1. Only containment is checked, because the text may
		// hold more than the title.
		contextMenu(1, 4);
		assertTrue(sharedText().contains("Track 2"));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		// The offset is computed the same way as the transform set up in startTheServices, so
		// these tags attach to the data source the screen opens for track1.
		AssetFileDescriptor afd = app.getAssets().openFd("audio/track1.wav");
		DataSource tagged = DataSource.toDataSource("asset@" + afd.getStartOffset());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1997");
		open();
		// Group 6 is track info. The album was not tagged, so its row is hidden.
		contextMenu(0, 6);
		awaitDialog(R.id.artist_text);
		assertTrue(dialogText(R.id.title_text).contains("Track 1"));
		assertEquals("An artist", dialogText(R.id.artist_text));
		assertEquals("1997", dialogText(R.id.year_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void trackInfoAskedForBeforeARotationIsShownAfterIt() throws Exception {
		List<Runnable> lookups = new ArrayList<Runnable>();
		// Background tasks are captured instead of run, so the test chooses when lookups happen.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		open();
		contextMenu(0, 6);
		int waiting = shadowOf(activity).getLastShownDialogId();
		// The lookup queued by the first activity is dropped; only those queued by the recreated
		// one run.
		lookups.clear();
		controller.recreate();
		activity = controller.get();
		// As the system does on a rotation, the wait dialog is restored before the list loads.
		activity.showDialog(waiting);
		settle();
		// Captured tasks run on the test thread, and awaitDialog then delivers their results.
		for (Runnable lookup : lookups) {
			lookup.run();
		}
		awaitDialog(R.id.title_text);
		assertTrue(dialogText(R.id.title_text).contains("Track 1"));
	}

	/** Writes the screen's playlist file with one track, so the screen loads it. */
	private void savePlaylist(String url, String title, String type) throws Exception {
		// The playlist holds a single track under the file name the screen loads, so the screen
		// shows only this track.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen.getName(), title);
		expander.key = "Audio" + number + "/playlist_897663_532887_" + number;
		expander.addTracks(new String[] { url }, new String[] { title }, new String[] { "About " + title },
				new String[] { type });
		new Playlist.PlaylistLoader(expander.build()).save(app, "Audio" + number + "_playlist.json");
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitle() throws Exception {
		savePlaylist("audio/missing.wav", "Lost", "asset");
		open();
		contextMenu(0, 6);
		awaitDialog(R.id.description_text);
		assertEquals("About Lost", dialogText(R.id.description_text));
		assertTrue(dialogText(R.id.title_text).contains("Lost"));
	}

	@Test
	public void trackInfoShowsALiveStreamsStatistics() throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The track URL ends in "/live", yet the statistics come from this page on the same host.
		// The assertions read 12 and 9 as listener counts, 128 as the bitrate and the last field
		// as the song title.
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>12,1,40,100,9,128,Live song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "stream");

		open();
		assertEquals(1, list().getAdapter().getItemCount());
		contextMenu(0, 6);
		awaitDialog(R.id.shoutcast_text);
		String statistics = dialogText(R.id.shoutcast_text);
		assertTrue(statistics, statistics.contains(activity.getString(R.string.metadata_status_online)));
		assertTrue(statistics, statistics.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(statistics, statistics.contains(activity.getString(R.string.metadata_bitrate, 128)));
		assertTrue(dialogText(R.id.title_text).contains("Live song"));
	}

	@Test
	public void setAsSoundAsksForThePermissionsThenStartsTheService() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		ran.clear();
		// Writing system settings starts out denied, which makes the screen ask for it first.
		allowWritingSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(0, 1);
		// The app first explains why it needs to write the system settings, then opens them.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The permission is allowed before the result is delivered, so the screen's re-check
		// passes.
		allowWritingSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		// Then storage is asked for, and the sound is set once it is granted.
		assertTrue(ran.isEmpty());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 1 with grant result 0 (PERMISSION_GRANTED) mimics the user granting
		// storage.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { 0 });
		settle();
		assertRingtoneServiceStarted(0, RingtoneManager.TYPE_RINGTONE);

		// Groups 2 and 3 set row 1 as the notification sound and row 2 as the alarm; with both
		// permissions now held, no prompt appears.
		contextMenu(1, 2);
		assertRingtoneServiceStarted(1, RingtoneManager.TYPE_NOTIFICATION);
		contextMenu(2, 3);
		assertRingtoneServiceStarted(2, RingtoneManager.TYPE_ALARM);
	}

	private void allowWritingSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), mode);
	}

	private void assertRingtoneServiceStarted(int row, int type) {
		// The latest recorded intent is taken out, so each call checks the most recent sound job.
		// A missing type extra reads as 0.
		Intent intent = ran.remove(ran.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		String extra = "com.dev.app.nawal.zoghbi.SetRingtoneService.";
		assertEquals(type, intent.getIntExtra(extra + "RINGTONE_TYPE", 0));
		AudioItem item = intent.getParcelableExtra(extra + "AUDIO_ITEM");
		assertEquals(((PlaylistAdapter) list().getAdapter()).getItem(row).url, item.url);
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		open();
		ran.clear();
		menu(R.id.refresh);
		// A refresh re-runs only EXPAND, without LOAD.
		assertEquals(Arrays.asList("com.dev.app.nawal.zoghbi.Audio" + number + ".PlaylistManager.action.EXPAND"),
				ranActions());
		assertEquals(4, list().getAdapter().getItemCount());
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void upGoesBackToTheLauncher() throws Exception {
		open();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(AudioLauncher.class.getName(), up.getComponent().getClassName());
		// Up must start the launcher and also finish this screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void goToCurrentTrackTellsThereIsNone() throws Exception {
		open();
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
