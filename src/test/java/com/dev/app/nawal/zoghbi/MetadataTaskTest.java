/*
 * Runs the stream metadata lookup against a local HTTP server that imitates a stream server's
 * status page, and records each listener callback as a track or as "url code". start blocks on the
 * task's background work for up to 20 seconds. lookUp then checks that nothing has been delivered
 * yet and idles the main looper, which shows that callbacks arrive only through the main thread.
 * status and page are volatile because the server's handler thread reads what the test thread
 * sets.
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

	private HttpServer server;
	private String base;
	private volatile int status = 200;
	private volatile String page;
	private final List<Object> calls = new ArrayList<>();
	private final MetadataTask.OnResultListener listener = new MetadataTask.OnResultListener() {
		@Override
		public void onResult(ResolvedTrack track) {
			calls.add(track);
		}

		@Override
		public void onError(String url, int code) {
			calls.add(url + " " + code);
		}
	};

	@Before
	public void serveStatusPage() throws Exception {
		// Port 0 lets the system choose a free port, and base is built from the port that was
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Like a SHOUTcast server, answer only a browser with the status page.
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			// Any other user agent gets the ICY line instead of the page, so a lookup only sees
			// the statistics if it sends a Mozilla agent.
			byte[] body = (agent != null && agent.startsWith("Mozilla") ? page : "ICY 200 OK")
					.getBytes(StandardCharsets.UTF_8);
			// The chosen status applies to both kinds of reply.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private MetadataTask start(String url) throws Exception {
		calls.clear();
		MetadataTask task = new MetadataTask(listener);
		task.execute(url);
		task.get(20, TimeUnit.SECONDS);
		return task;
	}

	private List<Object> lookUp(String url) throws Exception {
		start(url);
		assertTrue("nothing arrives off the main thread", calls.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(calls);
	}

	@Test
	public void readsTheStatisticsFromTheStreamServersStatusPage() throws Exception {
		// The six leading numbers map in order to current, online, peak, maximum and unique
		// listeners and then bitrate. Everything after them, commas included, is the title, with
		// &amp; decoded.
		page = "<html><head></head><BODY>3,1,15,100,2,128,Nawal &amp; Band - Song, live</BODY></html>";
		List<Object> got = lookUp(base + "/;stream.mp3");
		assertEquals(1, got.size());
		ResolvedTrack track = (ResolvedTrack) got.get(0);
		assertEquals(Arrays.asList(3, 1, 15, 100, 2, 128), Arrays.asList(track.currentListeners, track.online,
				track.peakListeners, track.maxListeners, track.uniqueListeners, track.bitrate));
		assertEquals("Nawal & Band - Song, live", track.getStreamTitle());
	}

	@Test
	public void reportsEachFailureWithItsCodeThenTheEmptyResult() throws Exception {
		page = "<html><body><h1>Welcome</h1></body></html>";
		String url = base + "/stream";
		// A page without the comma list, and a 404, both give code -1 followed by the empty
		// result.
		assertEquals(Arrays.asList(url + " -1", ResolvedTrack.empty()), lookUp(url));
		status = 404;
		assertEquals(Arrays.asList(url + " -1", ResolvedTrack.empty()), lookUp(url));
		// A server error may pass, so it is not reported as permanent.
		status = 500;
		// 500 gives -2 rather than -1.
		assertEquals(Arrays.asList(url + " -2", ResolvedTrack.empty()), lookUp(url));
		// The rtsp URL gets -3 followed by the empty result, and the local server is never
		// contacted.
		assertEquals(Arrays.asList("rtsp://host/x -3", ResolvedTrack.empty()), lookUp("rtsp://host/x"));
	}

	@Test
	public void aCancelledTaskDeliversNothing() throws Exception {
		page = "<body>1,1,1,1,1,1,Song</body>";
		MetadataTask task = start(base + "/stream");
		// get has returned, so the background work is done and only delivery on the main thread is
		// pending; cancelling at this point must suppress that delivery.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.isEmpty());
	}
}
