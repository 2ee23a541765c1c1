/*
 * Runs the same playlist-manager checks against ten screen-specific service classes, each loaded
 * by name from its number. Each instance builds its manager service and records the manager's
 * local broadcasts as "NAME" or "NAME:extra". It also deletes the screen's JSON file, so every
 * test starts without one. Commands go through startCommand with rising start ids. settle idles
 * the service's worker looper first and the main looper second, because the work runs on the
 * worker and the broadcasts are delivered on the main thread. Static helpers whose names differ
 * between managers are found by reflection.
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the ten playlist managers, each run as the system would run the service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "com.dev.app.nawal.zoghbi.";
	private static final String X = P + "PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio4692{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		// Each number completes the "Audio4692" prefix into a screen name; 42 is not in the list.
		for (int nn : new int[] { 40, 41, 43, 44, 45, 46, 47, 48, 49, 50 }) {
			screens.add(new Object[] { nn });
		}
		return screens;
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final String screen;
	private final String file;
	private final List<String> heard = new ArrayList<String>();
	private Class<? extends Service> manager;
	private ServiceController<? extends Service> controller;
	private int startId;

	public PlaylistManagerTest(int nn) {
		screen = "Audio4692" + nn;
		file = screen + "_playlist.json";
	}

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		manager = (Class<? extends Service>) Class.forName(P + screen + "_PlaylistManager");
		controller = Robolectric.buildService(manager).create();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// STATUS is read in preference to PLAYLIST_ID, so a not-loaded broadcast shows its
				// reason and a loaded one shows the list's id.
				String extra = intent.hasExtra(X + "STATUS") ? intent.getStringExtra(X + "STATUS") : intent.getStringExtra(X + "PLAYLIST_ID");
				// The greedy pattern removes everything up to the last dot, leaving only the
				// broadcast's final name.
				heard.add(intent.getAction().replaceFirst(".*\\.", "") + (extra != null ? ":" + extra : ""));
			}
		}, filter);
		app.deleteFile(file);
	}

	private Intent request(String action) {
		return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager).putExtra(X + "FILENAME", file);
	}

	private void start(Intent intent) {
		// Each command gets a new, higher start id, as it would when the system starts the
		// service.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private List<String> run(Intent intent) {
		heard.clear();
		start(intent);
		return settle();
	}

	/** Waits until the worker and then the broadcasts are done. */
	private List<String> settle() {
		shadowOf(worker()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	private Looper worker() {
		// The looper is read from the service's mServiceLooper field; settle and the cancel test
		// treat it as the worker's.
		return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
	}

	/** Calls the manager's static method of one of the names (the managers name them differently). */
	private Object call(Object arg, Class<?> type, String... names) throws Exception {
		for (Method m : manager.getDeclaredMethods()) {
			// A method matches on any of the names and on exactly one parameter of the given type.
			// The first match among the declared methods is invoked statically.
			if (Arrays.asList(names).contains(m.getName()) && Arrays.equals(m.getParameterTypes(), new Class<?>[] { type })) {
				return m.invoke(null, arg);
			}
		}
		throw new NoSuchMethodException(Arrays.toString(names));
	}

	private PlaylistStatus status() throws Exception {
		// app is an Application and so a ContextWrapper, which is the parameter type the status
		// helpers declare.
		return (PlaylistStatus) call(app, ContextWrapper.class, "readStatus", "getStatus");
	}

	private Playlist current() throws Exception {
		Method get = manager.getDeclaredMethod("getCurrentPlaylist");
		return (Playlist) get.invoke(null);
	}

	private int array(String name) {
		// getIdentifier returns 0 when the screen has no such array.
		return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
	}

	/** The empty list a screen hands its manager before an EXPAND. */
	private void seed() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The id is the package prefix plus the screen name, which EXPAND later reports in
		// PLAYLIST_EXPANDED.
		expander.playlistId = P + screen;
		call(expander.build(), Playlist.class, "setCurrentPlaylist");
	}

	private Intent expand() {
		return request("EXPAND").putExtra(X + "FILES_RES_ID", array("files")).putExtra(X + "TITLES_RES_ID", array("titles"))
				.putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", array("types"));
	}

	@Test
	public void loadReportsAFreshStaleOrMissingFile() throws Exception {
		Playlist saved = PlaylistTest.tracks(2);
		new Playlist.PlaylistLoader(saved).save(app, file);
		// PlaylistTest.tracks gives the saved list the id "list", which is what the LOADED
		// broadcast carries.
		assertEquals(Arrays.asList("PLAYLIST_LOADED:list"), run(request("LOAD")));
		assertTrue(current().hasSameTracks(saved));
		assertEquals(PlaylistStatus.FRESH, status());

		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the second load
		// reports STALE rather than loading it.
		Thread.sleep(5);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(request("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
		app.deleteFile(file);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(request("LOAD")));
	}

	@Test
	public void expandReadsTheScreensArraysAndSavesTheList() throws Exception {
		assertTrue(Playlist.isExpandable(app, array("types"), array("files")));
		seed();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED:" + P + screen, "PLAYLIST_SAVED"),
				run(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true)));
		Playlist expanded = current();
		// Every screen's resource arrays are expected to expand to the same four tracks, including
		// one that is titled from the asset list rather than the array.
		assertEquals(4, expanded.size());
		assertEquals("Track 2", expanded.getItem(1).title);
		assertEquals("Placeholder tone 3", expanded.getItem(2).title);
		assertEquals("audio/track4.wav", expanded.getUrl(3));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, file);
		assertTrue(loader.toPlaylist(app).hasSameTracks(expanded));
	}

	@Test
	public void saveWritesTheCurrentList() throws Exception {
		Playlist list = PlaylistTest.tracks(3);
		call(list, Playlist.class, "setCurrentPlaylist");
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(request("SAVE")));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, file);
		assertTrue(loader.toPlaylist(app).hasSameTracks(list));

		call(null, Playlist.class, "setCurrentPlaylist");
		// With no current playlist the save fails, and the failure is reported as an ERROR
		// broadcast.
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(request("SAVE")));
	}

	@Test
	public void cancelDuringAnExpansionSendsNoExpandedList() throws Exception {
		seed();
		Thread thread = worker().getThread();
		// Holding the asset manager stops the worker where it reads the arrays, after its
		// builder exists: the CANCEL then arrives during the expansion.
		synchronized (app.getAssets()) {
			start(expand());
			// The test polls for up to about 5 seconds for the worker to block inside
			// AssetManager; if it never does, the CANCEL is still sent.
			for (int i = 0; i < 5000 && !waitsForAssets(thread); i++) {
				Thread.sleep(1);
			}
			start(request("CANCEL"));
		}
		// Once the lock is released, the expansion ends cancelled: the only broadcast is the
		// cancel error, and no PLAYLIST_EXPANDED is sent.
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), settle());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	@Test
	public void cancelBeforeAnExpansionEndsItCancelledOnce() throws Exception {
		seed();
		start(request("CANCEL"));
		// A CANCEL sent while nothing is running still makes the next EXPAND end cancelled, and
		// the single error in the list shows it is reported once.
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(expand()));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	private static boolean waitsForAssets(Thread thread) {
		// The thread counts only when it is BLOCKED waiting for a monitor and has an AssetManager
		// frame on its stack; a thread blocked anywhere else does not count.
		if (thread.getState() == Thread.State.BLOCKED) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals("android.content.res.AssetManager")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void statusHelpersFollowTheStoredStatus() throws Exception {
		// The status is kept in private preferences named after the screen's manager, under the
		// key "STATUS" as the enum's name.
		android.content.SharedPreferences prefs = app.getSharedPreferences(P + screen + ".PlaylistManager", 0);
		prefs.edit().clear().commit();
		// With no stored value the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		for (PlaylistStatus stored : PlaylistStatus.values()) {
			prefs.edit().putString("STATUS", stored.name()).commit();
			assertEquals(stored, status());
			// Only LOADING and EXPANDING count as busy, whichever name the helper has.
			assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING,
					call(app, ContextWrapper.class, "isLoadingOrExpanding", "isLoading"));
		}
	}
}
