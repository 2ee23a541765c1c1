/*
 * Drives the playback service directly through onStartCommand, without binding to it, and records
 * every local broadcast it sends so the ordered record can be compared with an expected sequence.
 * setUp configures Robolectric's shadow media player: every source becomes a 1000 ms track that
 * prepares at once, except BAD, which fails 100 ms into playback. setUp registers the receiver
 * before it creates the service, so no broadcast is missed. Each command clears the record,
 * delivers the intent and then idles the main looper, so the posted callbacks and broadcasts land
 * before any assertion runs.
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Every action and extra name the service uses begins with this package prefix.
	 */
	private static final String P = "com.dev.app.nawal.zoghbi.";
	private static final String BAD = "http://127.0.0.1/bad.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The broadcasts received, as "ACTION" or "ACTION:extra". */
	private final List<String> heard = new ArrayList<String>();
	private AudioService service;

	@Before
	public void setUp() {
		// Asset tracks are told apart by their offset in the package, without reflection on the descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay; the end-of-track
		// test relies on that 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BAD))
				? badMedia() : new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The prefix is stripped, and the one extra each action carries is chosen: state,
				// seek position, error message, or otherwise the now-playing text. An intent with
				// no extras bundle is recorded bare, as TRACK_CHANGED is expected to be; one with
				// extras but not the chosen key would be recorded with ":null".
				String action = intent.getAction().substring((P + "broadcast.").length());
				String extra = intent.getExtras() == null ? null : String.valueOf(intent.getExtras().get(P
						+ (action.equals("STATE_CHANGED") ? "extra.STATE" : action.equals("POSITION_CHANGED") ? "extra.SEEK_POSITION"
						: action.equals("ERROR") ? "extra.ERROR_MESSAGE" : "extra.NOW_PLAYING_TEXT")));
				heard.add(extra == null ? action : action + ":" + extra);
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	private static ShadowMediaPlayer.MediaInfo badMedia() {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// The error is scheduled 100 ms into playback, so playing BAD first succeeds and then
		// fails once the looper is idled past that point.
		info.scheduleErrorAtOffset(100, 1, -1004);
		return info;
	}

	/**
	 * Titles are "Song i" by position, and a path is typed as url when it starts with http and as
	 * asset otherwise. The playlist id is "screen", which the load test matches, and
	 * PlaylistAdapterTest reuses this builder.
	 */
	static Playlist songs(String... files) {
		String[] titles = new String[files.length], types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Song " + i;
			types[i] = files[i].startsWith("http") ? "url" : "asset";
		}
		return new Playlist.PlaylistExpander("screen", "Screen").addTracks(files, titles, titles, types).build();
	}

	/**
	 * Callers pass -1 where the command does not pick a track.
	 */
	private List<String> command(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		intent.putExtra(P + "extra.TRACK_INDEX", index);
		return run(intent);
	}

	/**
	 * A copy is returned because the next call clears heard.
	 */
	private List<String> run(Intent intent) {
		heard.clear();
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<String>(heard);
	}

	@Test
	public void playsPausesResumesSkipsSeeksAndStops() {
		Playlist p = songs("audio/track1.wav", "audio/track2.wav", "audio/track3.wav");
		service.setPlaylist(p);
		assertTrue(service.isStopped());
		// Playing index 1 broadcasts Preparing, then the track change and its title, then Playing
		// once the zero-delay preparation completes on the looper.
		assertEquals("[STATE_CHANGED:Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:Song 1, STATE_CHANGED:Playing]",
				command(service.getPlayAction(), 1).toString());
		assertTrue(service.isPlaying());
		assertEquals(AudioService.PlaybackState.Playing, p.playbackState);
		assertEquals(1000, service.getDuration());

		heard.clear();
		// The seek is called on the service directly rather than through an intent, so the looper
		// is idled here by hand.
		service.seekTo(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[POSITION_CHANGED:400]", heard.toString());
		assertEquals("[STATE_CHANGED:Paused]", command(service.getPauseAction(), -1).toString());
		assertEquals(400, service.getPosition());
		// Playing the same index again resumes at 400 instead of restarting, so only a state
		// change is broadcast.
		assertEquals("[STATE_CHANGED:Playing]", command(service.getPlayAction(), 1).toString());
		assertEquals(400, service.getPosition());

		assertTrue(command(service.getNextAction(), -1).contains("NOW_PLAYING_TEXT_CHANGED:Song 2"));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(command(service.getPrevAction(), -1).contains("NOW_PLAYING_TEXT_CHANGED:Song 1"));
		assertSame(p.getItem(1), service.getCurrentItem());

		// Stopping clears the current track, so the now-playing text is empty, the position is -1
		// and the title falls back to "No track".
		assertEquals("[STATE_CHANGED:Stopped, NOW_PLAYING_TEXT_CHANGED:]", command(service.getStopAction(), -1).toString());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertEquals("No track", service.getCurrentTitle());
	}

	@Test
	public void endOfTrackMovesOnByTheRepeatMode() {
		Playlist p = songs("audio/track1.wav", "audio/track2.wav");
		service.setPlaylist(p);
		command(service.getPlayAction(), 1);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Each 1100 ms idle lets the 1000 ms track end once; under ONE_TRACK the same item starts
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isPlaying());
		assertSame(p.getItem(1), service.getCurrentItem());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last index, 1, back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isPlaying());
		assertSame(p.getItem(0), service.getCurrentItem());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// With repeat OFF, the end of track 0 moves on to track 1, and the end of track 1, the
		// last, stops the service and clears the current item.
		assertSame(p.getItem(1), service.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void aTrackThatCannotBePlayedGivesAnError() {
		service.setPlaylist(songs("audio/missing.wav", BAD));
		// The missing asset fails when it is started, not during playback, so the stopped state
		// and the error naming Song 0 arrive within this one command.
		assertTrue(command(service.getPlayAction(), 0).containsAll(java.util.Arrays.asList(
				"STATE_CHANGED:Stopped", "ERROR:Unable to play Song 0")));
		command(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		heard.clear();
		// 200 ms passes the error scheduled at 100 ms, so the last broadcast is that track's
		// error.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("ERROR:Unable to play Song 1", heard.get(heard.size() - 1));
		assertTrue(service.isStopped());
	}

	@Test
	public void downloadThenPlayLoadsItsPlaylistFirst() {
		// The manager's action and class are named by string, so this test needs no compile-time
		// reference to that class.
		Intent load = new Intent(P + "Audio469240.PlaylistManager.action.LOAD").setClassName(app, P + "Audio469240_PlaylistManager");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYLIST_ID", "screen");
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		// The service does not yet hold the playlist "screen", so the play fires the pending load
		// intent and broadcasts nothing while it waits.
		assertTrue(run(play).isEmpty());
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

		Playlist other = songs("audio/track1.wav");
		other.id = "other";
		// A loaded playlist whose id is not the requested "screen" is ignored, and the service
		// stays stopped.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());

		Playlist p = songs("audio/track1.wav", "audio/track2.wav");
		// songs gives this list the id "screen", so it matches, and the waiting index 1 is played.
		AudioService.onPlaylistLoaded(p);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(p, service.getPlaylist());
		assertSame(p.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}
}
