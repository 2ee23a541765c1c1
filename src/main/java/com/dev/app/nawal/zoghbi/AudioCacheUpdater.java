/*
 * IntentService that records a finished download in a cache file, whether or not that file's map
 * is loaded. It uses the registered map when there is one and otherwise reads the file into a
 * throwaway map. It marks KEY as cached and DOWNLOADED at PATH, writes the file through
 * AudioCacheSaver.write, and echoes every request extra in the broadcast.
 */
package com.dev.app.nawal.zoghbi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which may not be the
 * current one, and answers SAVED or ERROR with the request's extras passed on.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				// This map is never registered, and it lives only long enough to write the file
				// back.
				map = new AudioCacheMap(null);
				try {
					AudioCacheLoader.read(this, filename, map);
				} catch (FileNotFoundException e) {
					// A cache file not written yet starts empty.
				}
			}
			// Path, flag and state are set in that order, and setStatus reports nothing if the
			// record is already DOWNLOADED.
			map.setFilePath(key, intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent in = new Intent("com.dev.app.nawal.zoghbi.AudioCacheUpdater.broadcast." + result);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, so receivers get KEY, PATH and the file
		// name back unchanged.
		in.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}
}
