/*
 * Checks the playlist model without any service: cursor moves under each repeat mode, shuffled
 * order, lookups, expansion from assets and from a remote playlist, and the save and load round
 * trip. tracks builds the small asset lists that PlaylistManagerTest also saves and compares. The
 * remote playlist comes from a local HTTP server that is always stopped in the finally block.
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A list of n asset tracks a0.wav, a1.wav … with the cursor on the first. */
	static Playlist tracks(int n) {
		String[] files = new String[n], titles = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "a" + i + ".wav";
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
		return expander.addTracks(files, titles, titles, types).build();
	}

	@Test
	public void previousAndAdvanceHonourTheRepeatMode() {
		Playlist p = tracks(3);
		// With repeat off, moving back from the first track leaves the cursor at 0.
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		// MANUAL and COMPLETED both advance one step at a time, from 0 to 1 to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		// At the last track advance returns false and leaves the cursor on index 2.
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK a completion stays on index 2 and returns true, while a manual advance
		// past the last track returns false.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps in both directions: advance goes from 2 to 0, and previous goes from 0
		// back to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist p = tracks(8);
		p.setCurrentIndex(5);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The shuffle starts from index 5, which stays current.
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		while (p.advance(Playlist.AdvanceReason.MANUAL)) {
			// A false return from add would mean a repeated track, and the final size of 8 shows
			// that no track was skipped.
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(8, played.size());
	}

	@Test
	public void lookUpsByIndexUrlAndItem() {
		Playlist p = tracks(3);
		assertNull(p.getItem(-1));
		assertNull(p.getItem(3));
		assertNull(p.getUrl(3));
		assertEquals("a1.wav", p.getUrl(1));
		assertEquals(2, p.indexOfUrl("a2.wav"));
		assertEquals(-1, p.indexOfUrl("b.wav"));
		assertEquals(1, p.indexOf(p.getItem(1)));
		// In a 3-track list, index 3 is out of range, and the cursor ends at 0.
		p.setCurrentIndex(3);
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.isCurrentIndex(0));
		assertFalse(p.isCurrentIndex(1));
		// Both lists carry the id "list", so they count as the same playlist even though their
		// track counts differ.
		assertTrue(p.isSamePlaylist(tracks(1)));
		assertFalse(p.isSamePlaylist(null));
		// hasSameTracks compares the tracks themselves, so three matching tracks pass and two
		// fail.
		assertTrue(p.hasSameTracks(tracks(3)));
		assertFalse(p.hasSameTracks(tracks(2)));
	}

	@Test
	public void playlistEntriesExpandFromAnAssetAndFromAUrl() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// The remote M3U holds one http entry titled by its EXTINF line and one bare relative
			// path.
			byte[] body = "#EXTM3U\n#EXTINF:7,Remote song\nhttp://127.0.0.1/song.mp3\nlocal.wav\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Playlist p = new Playlist.PlaylistExpander(app).addTracks(
					new String[] { "audio/track1.wav", "audio/more_tracks.m3u", base + "/list.m3u" },
					new String[] { "One", "More", "Remote" }, new String[] { "", "", "" },
					new String[] { "asset", "playlist", "playlist" }).build();
			// The five tracks are: One, two from the asset more_tracks.m3u at indexes 1 and 2,
			// then the remote song, which is a cacheable URL, and local.wav, which becomes an
			// asset titled by its own path.
			assertEquals(5, p.size());
			assertEquals("audio/track3.wav", p.getUrl(1));
			assertEquals("Placeholder tone 4", p.getItem(2).title);
			assertTrue(p.getItem(2).isAsset());
			assertEquals("Remote song", p.getItem(3).title);
			assertTrue(p.getItem(3).isCacheable());
			assertEquals("local.wav", p.getItem(4).title);
			assertTrue(p.getItem(4).isAsset());

			// An entry that cannot be read fails the build; a cancelled builder adds nothing.
			assertNull(new Playlist.PlaylistExpander("id", "name").addTracks(new String[] { base + "/gone.m3u" },
					new String[] { "" }, new String[] { "" }, new String[] { "playlist" }).build());
			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
			cancelled.cancel();
			// A builder cancelled before addTracks builds an empty list rather than null.
			assertEquals(0, cancelled.addTracks(new String[] { "a.wav" }, new String[] { "" }, new String[] { "" },
					new String[] { "asset" }).build().size());
			assertTrue(cancelled.isCancelled());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void savedListLoadsBackWithItsTimestamp() throws Exception {
		Playlist saved = tracks(2);
		saved.folder = "audio";
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(app, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "list.json");
		// The timestamp is wall-clock milliseconds taken during the save, so it lies between
		// before and now.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.toPlaylist(app);
		assertEquals("list", loaded.id);
		assertEquals("audio", loaded.folder);
		assertTrue(loaded.hasSameTracks(saved));
		assertEquals("Track 1", loaded.getItem(1).title);
		assertTrue(loaded.getItem(1).isAsset());
		// The loaded list's cursor starts at 0.
		assertEquals(0, loaded.getCurrentIndex());

		try {
			// A missing file throws FileNotFoundException rather than leaving an empty loader.
			new Playlist.PlaylistLoader().load(app, "missing.json");
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
	}
}
