/*
 * A single method, so a lambda can implement it.
 */
package com.dev.app.nawal.zoghbi;

/** Told of each change to a cache record, with the record's URL and its state. */
public interface StatusListener {

	void onStatusChanged(String url, CacheItem.CacheState status);
}
