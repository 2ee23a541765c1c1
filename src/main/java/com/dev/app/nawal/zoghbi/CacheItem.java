/*
 * Holds one track's changeable cache record; a fresh record is NONE with an empty path, no flag
 * and zero progress.
 */
package com.dev.app.nawal.zoghbi;

/** The cache record of one track: its state, its file and whether the file is kept. */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean flagged;
	public String filePath = "";
	public int progress;

	/** A new record each time, since callers may change its fields. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
