/*
 * Drives AudioCacheService end to end. Each test builds the service with Robolectric, sends it
 * actions through onStartCommand or direct calls, and watches the local broadcasts it and its
 * helpers send. A JDK HttpServer on a free local port serves the downloads. await keeps running
 * started services, idling the main looper and sleeping until a condition holds or ten seconds
 * pass. tearDown destroys every controller, frees the slow handler and stops the server.
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The audio cache service with the services it drives, against a local HTTP server. The test
 * plays the system's part: it runs each started service's recorded intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * P is the package prefix of the action and extra names. B adds the cache service's broadcast
	 * part, as in B + "DOWNLOADED".
	 */
	private static final String P = "com.dev.app.nawal.zoghbi.";
	private static final String B = P + "AudioCache.broadcast.";
	/**
	 * Zero-filled bodies whose first bytes setUp makes differ; their sizes differ too, so the two
	 * files can be told apart.
	 */
	private static final byte[] SONG = new byte[20000];
	private static final byte[] OTHER_SONG = new byte[3000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every matched local broadcast in arrival order; last searches it from the end.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * caches holds services built by cache(). running holds one controller per class name for
	 * services that the code under test starts.
	 */
	private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Holds back the second half of /slow.mp3 until counted down, either by the cancel test or by
	 * tearDown, so the handler does not wait out its ten seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * Start ids given to started services keep increasing across the whole test.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException {
		SONG[0] = 1;
		OTHER_SONG[0] = 2;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
		server.createContext("/other/song.mp3", exchange -> reply(exchange, "audio/mpeg", OTHER_SONG));
		// An HTML body under a .mp3 name, so the download fails on its content type alone.
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		// Sends half the track, then waits for the test before sending the rest.
		server.createContext("/slow.mp3", exchange -> {
			exchange.sendResponseHeaders(200, SONG.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(SONG, 0, SONG.length / 2);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
			} catch (InterruptedException | IOException e) {
				// The downloader may have hung up.
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter(P + "AudioCacheUpdater.broadcast.SAVED");
		filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR" }) {
			filter.addAction(B + action);
		}
		// An intent matches only if the filter lists every category the intent carries, so DEFAULT
		// is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Counting down first frees a handler still waiting before the server stops.
		release.countDown();
		for (ServiceController<?> controller : caches) {
			controller.destroy();
		}
		for (ServiceController<?> controller : running.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	@Test
	public void downloadSavesTheTrackAndMarksItCached() throws Exception {
		AudioCacheService cache = cache();
		download(cache, url("/song.mp3"));
		String path = cache.getFilePath(url("/song.mp3"));
		// The DOWNLOADED broadcast names the same path that getFilePath reports for the URL.
		assertEquals(path, last(B + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isCached(url("/song.mp3")));
		// The service has left the foreground once the download ended.
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Another track of the same name gets a file of its own.
		download(cache, url("/other/song.mp3"));
		String otherPath = cache.getFilePath(url("/other/song.mp3"));
		// Both URLs end in "song.mp3" yet get different paths, so file names do not come from the
		// last segment alone.
		assertNotEquals(path, otherPath);
		assertArrayEquals(OTHER_SONG, Files.readAllBytes(new File(otherPath).toPath()));
	}

	@Test
	public void anHtmlPageInPlaceOfAudioEndsInAnError() {
		AudioCacheService cache = cache();
		String url = url("/page.mp3");
		// Called directly, not through a DOWNLOAD intent.
		cache.downloadFile(url);
		await(() -> last(B + "ERROR") != null);
		assertEquals(url, last(B + "ERROR").getStringExtra(P + "extra.FILE"));
		assertTrue(last(B + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
		String path = cache.getFilePath(url);
		// A download is written beside its target with a .part suffix, and after the error neither
		// file may remain.
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
	}

	@Test
	public void aCancelDuringTheDownloadEndsItAsCancelled() {
		AudioCacheService cache = cache();
		String url = url("/slow.mp3");
		cache.downloadFile(url);
		File part = new File(cache.getFilePath(url) + ".part");
		// Waiting for bytes in the .part file makes the cancel land mid-download, while /slow.mp3
		// is still blocked.
		await(() -> part.length() > 0);
		cache.cancelDownload(url);
		// Runs any services the cancel started before the rest of the body is sent, so the cancel
		// is handled before the download could finish.
		runStartedServices();
		release.countDown();
		await(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(part.exists() || new File(cache.getFilePath(url)).exists());
		assertNull(last(B + "DOWNLOADED"));
	}

	@Test
	public void aCachedTrackIsNotFetchedAgainButStillPlays() {
		AudioCacheService cache = cache();
		String url = url("/song.mp3");
		download(cache, url);
		// With the track cached, download returns true, announces ALREADY_IN_CACHE and fires the
		// play intent without starting any service.
		assertTrue(cache.download(url, false, true, play()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, last(B + "ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(1, plays());
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndTellsSo() {
		AudioCacheService cache = cache();
		String url = url("/song.mp3");
		download(cache, url);
		String path = cache.getFilePath(url);
		// DELETE arrives through onStartCommand with start id 2, after the download's 1.
		cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
		await(() -> last(B + "DELETED") != null);
		assertEquals(path, last(B + "DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void aSavedCacheComesBackInANewService() {
		String url = url("/song.mp3");
		AudioCacheService first = cache();
		// The flag and progress are set without any download, so only the saved file can bring
		// them back.
		first.setFlag(url, true);
		first.setProgress(url, 1234);
		first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"), 0, 1);
		await(() -> last(B + "SAVED") != null);
		caches.remove(0).destroy();
		// The process ends: its maps are gone, the file stays.
		AudioCacheService.registerCacheMap("saved.dat", null);
		// Clearing the list keeps last from finding the first service's broadcasts.
		received.clear();

		AudioCacheService second = cache();
		second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"), 0, 1);
		// This first load ends with the loader's own LOADED action; the later wait is for the
		// cache service's.
		await(() -> last(P + "AudioCacheLoader.broadcast.LOADED") != null);
		second.setCurrent("saved.dat");
		// A second load of the file is not mistaken for the one that already ended.
		second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 2);
		await(() -> last(B + "LOADED") != null);
		assertTrue(second.isCached(url));
		// The progress of 1234 survives the save and load along with the cached flag.
		assertEquals(1234, second.getItem(url).progress);
	}

	@Test
	public void loadMergesAnotherCacheFileIntoTheCurrentOne() throws IOException {
		// Both files list both songs, each kept in one file only: the kept records win.
		writeCacheFile("audio_cache.dat", url("/song.mp3"), url("/other/song.mp3"), url("/third.mp3"));
		writeCacheFile("screen_cache.dat", url("/other/song.mp3"), url("/song.mp3"));
		// audio_cache.dat keeps song.mp3 and screen_cache.dat keeps other/song.mp3. third.mp3 is
		// only listed, so it is tracked but not cached.
		AudioCacheService cache = cache();
		// The first cache file also takes what the unnamed cache held.
		cache.setFlag(url("/fourth.mp3"), true);
		cache.setCurrent("audio_cache.dat");
		cache.load("screen_cache.dat");
		File merged = app.getFileStreamPath("screen_cache.dat");
		// Waits for the LOADED that names screen_cache.dat, and for that file to be deleted after
		// the merge.
		await(() -> last(B + "LOADED") != null && "screen_cache.dat".equals(last(B + "LOADED").getStringExtra(P + "extra.FILENAME")) && !merged.exists());
		assertTrue(cache.isCached(url("/song.mp3")));
		assertTrue(cache.isCached(url("/other/song.mp3")));
		assertTrue(cache.isTracked(url("/third.mp3")));
		assertTrue(cache.isCached(url("/fourth.mp3")));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereAndAnnouncedOnce() {
		AudioCacheService cache = cache();
		String url = url("/song.mp3");
		cache.setCurrent("b.dat");
		// b.dat lists the track as queued before a.dat becomes current and starts the download.
		cache.setStatus(url, CacheItem.CacheState.QUEUED);
		cache.setCurrent("a.dat");
		cache.download(url, false, true, play());
		// Back to b.dat, which also lists the track, while the download for a.dat runs.
		cache.setCurrent("b.dat");
		await(() -> last(P + "AudioCacheUpdater.broadcast.SAVED") != null);
		// Although both files list the track, DOWNLOADED and the play intent each come once, and
		// the record lands in a.dat's map.
		assertEquals(1, received.stream().filter(intent -> (B + "DOWNLOADED").equals(intent.getAction())).count());
		assertEquals(1, plays());
		assertTrue(AudioCacheService.getCacheMap("a.dat").isCached(url));
	}

	private AudioCacheService cache() {
		// create runs only onCreate; each test sends its start commands by hand.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		caches.add(controller);
		return controller.get();
	}

	private void download(AudioCacheService cache, String url) {
		cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
		// Waits for the DOWNLOADED of this URL, since an earlier one may still be in received.
		await(() -> last(B + "DOWNLOADED") != null && url.equals(last(B + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI")));
	}

	/** Runs each started service's recorded intents, one live instance per service as the system keeps. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() {
		Intent intent;
		// getNextStartedService takes the intent off the shadow's queue, so each start runs once.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// Later intents for the class reuse the controller built from the first one.
			if (!running.containsKey(name)) {
				try {
					running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			running.get(name).get().onStartCommand(intent, 0, ++startId);
		}
	}

	/** Runs started services and the main looper until the condition holds. */
	private void await(BooleanSupplier condition) {
		// After ten seconds a false condition fails as "timed out" instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives the download threads and the server time to progress
				// between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private Intent last(String action) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (action.equals(received.get(i).getAction())) {
				return received.get(i);
			}
		}
		return null;
	}

	private PendingIntent play() {
		// A broadcast PendingIntent with a test action; plays counts how often it was sent among
		// the app's broadcast intents.
		return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
	}

	private long plays() {
		return shadowOf(app).getBroadcastIntents().stream().filter(intent -> "test.PLAY".equals(intent.getAction())).count();
	}

	private void writeCacheFile(String filename, String keptUrl, String... listedUrls) throws IOException {
		// Builds a map from null, marks the kept URL cached and the listed ones queued, then
		// writes it with writeTo under the name the service later loads.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setCached(keptUrl, true);
		for (String url : listedUrls) {
			map.setStatus(url, CacheItem.CacheState.QUEUED);
		}
		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is sent up front, so the client knows where the body ends.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
