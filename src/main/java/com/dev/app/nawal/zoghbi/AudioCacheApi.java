/*
 * The calls a bound client makes on the audio cache service. Most methods take a track URL, while
 * setCurrent and load take a cache file name instead.
 */
package com.dev.app.nawal.zoghbi;

import android.app.PendingIntent;

/** What a bound client may ask of the audio cache service. */
public interface AudioCacheApi {

	boolean downloadFile(String url);

	/**
	 * Along with the URL, this takes flags for overwrite and autoplay and a PendingIntent for the
	 * autoplay.
	 */
	boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String url);

	boolean isCached(String url);

	String getFilePath(String url);

	CacheItem getItem(String url);

	boolean isTracked(String url);

	boolean delete(String url);

	void setCurrent(String filename);

	void load(String filename);

	void setFlag(String url, boolean flag);

	void setProgress(String url, int progress);

	void setStatus(String url, CacheItem.CacheState status);
}
