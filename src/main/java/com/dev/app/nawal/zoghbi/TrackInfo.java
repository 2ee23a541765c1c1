/*
 * An immutable set of track tags. read pulls four keys from a MediaMetadataRetriever that already
 * has its data source, takes the year from the date when the year key is missing, and returns null
 * only when all four are missing. The constructor turns each null into "". Stream and asset tasks
 * deliver the result to their callbacks.
 */
package com.dev.app.nawal.zoghbi;

import android.media.MediaMetadataRetriever;

/** The tags of a track file: title, artist, album and year, each "" when missing. */
public final class TrackInfo {

	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String title, String artist, String album, String year) {
		this.title = title == null ? "" : title;
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.year = year == null ? "" : year;
	}

	/** The tags the retriever reports for its data source, or null when it reports none. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null) {
			// A date such as "20040312T000000.000Z" starts with its year.
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			// A date shorter than four characters is skipped, and year stays null.
			if (date != null && date.length() >= 4) {
				year = date.substring(0, 4);
			}
		}
		// A file with only a date still counts as tagged, because its year was filled in above.
		if (title == null && artist == null && album == null && year == null) {
			return null;
		}
		return new TrackInfo(title, artist, album, year);
	}
}
