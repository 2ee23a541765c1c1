/*
 * IntentService that persists one registered cache map and reports the result through a local
 * broadcast. onHandleIntent moves to the foreground, finds the map in AudioCacheService by
 * FILENAME, writes it with write, and broadcasts SAVED, CANCELLED or ERROR with the file name.
 * write is shared with AudioCacheUpdater.
 */
package com.dev.app.nawal.zoghbi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files and
 * answers SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		// A file name with no registered map writes nothing, so the file on disk keeps its
		// contents.
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				write(this, filename, map);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent in = new Intent("com.dev.app.nawal.zoghbi.AudioCacheSaver.broadcast." + result);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.dev.app.nawal.zoghbi.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}

	/**
	 * Writes a temporary file and renames it, so a failed write leaves the old file whole. The
	 * updater writes cache files too, hence one lock for both.
	 */
	static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// The lock is the AudioCacheSaver class, so saves of different files also wait for each
		// other.
		File file = context.getFileStreamPath(filename);
		// The temporary file is the target's path plus ".tmp", in the same directory, so the
		// rename stays within one directory.
		File temp = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(temp)) {
			map.writeTo(out);
		}
		// renameTo reports failure by returning false rather than throwing, so it is checked here,
		// and the .tmp file is left in place.
		if (!temp.renameTo(file)) {
			throw new IOException("Unable to rename " + temp + " to " + file);
		}
	}
}
