/*
 * Runs AssetInfoTask on a shipped WAV asset with Robolectric's shadow retriever, whose tags are
 * registered per data source. readTags starts the task, waits for its background work, then drains
 * the main looper so the delivered result lands in the list.
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {

	private final AssetFileDescriptor afd;
	private final DataSource source;

	public AssetInfoTaskTest() throws Exception {
		afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.wav");
		// The key must match the descriptor, offset and length the task hands the retriever, or
		// the shadow returns no tags.
		source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}

	private List<TrackInfo> readTags() throws Exception {
		List<TrackInfo> got = new ArrayList<>();
		AssetInfoTask task = new AssetInfoTask(got::add);
		task.execute(afd);
		// get waits only for the background work; delivery is posted to the main looper, which the
		// next line runs.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	@Test
	public void readsTheTagsOfAShippedAsset() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nawal");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		// Without a year tag, the year comes from the date.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE,
				"20040312T000000.000Z");
		List<TrackInfo> got = readTags();
		assertEquals(1, got.size());
		TrackInfo info = got.get(0);
		// Joining the fields checks all four in one assertion.
		assertEquals("Tone|Nawal|Tones|2004", info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
	}

	@Test
	public void givesNullForAnAssetWithoutTags() throws Exception {
		List<TrackInfo> got = readTags();
		// Exactly one delivery is expected, and for a tagless asset it is null, not a TrackInfo of
		// empty strings.
		assertEquals(1, got.size());
		assertNull(got.get(0));
	}
}
