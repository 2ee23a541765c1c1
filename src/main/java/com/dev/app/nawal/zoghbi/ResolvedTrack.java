/*
 * An immutable value holding listener counts, bitrate and stream title, which callers build from a
 * status page's fields. One shared instance stands for no result.
 */
package com.dev.app.nawal.zoghbi;

/** A live stream's statistics as its server's status page (7.html) reports them. */
public final class ResolvedTrack {

	// Callers compare against this instance by reference.
	private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");

	/**
	 * Counts are stored as given; nothing checks their sign or the order between current, peak and
	 * max.
	 */
	public final int currentListeners;
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String streamTitle;

	/** The arguments come in the order of the 7.html fields. */
	public ResolvedTrack(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// Mapping null to "" is what lets getStreamTitle promise a non-null value.
		this.streamTitle = streamTitle == null ? "" : streamTitle;
	}

	/** The result of a lookup that found nothing. */
	public static ResolvedTrack empty() {
		return EMPTY;
	}

	/** The song now playing; never null. */
	public String getStreamTitle() {
		return streamTitle;
	}
}
