/*
 * IntentService that loads one cache file on its worker thread and reports through a local
 * broadcast. onHandleIntent looks the map up in AudioCacheService by file name, fills it with
 * read, and registers a new map if none existed. It then broadcasts the outcome with the request's
 * FILENAME and MERGE_AND_DELETE extras. read is also used by AudioCacheUpdater.
 */
package com.dev.app.nawal.zoghbi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into the map registered under that
 * name, or into a new map it registers, and answers LOADED, FILE_NOT_FOUND or ERROR with
 * MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "LOADED";
		try {
			if (map == null) {
				map = new AudioCacheMap(null);
				// If read throws, the new map is never registered.
				read(this, filename, map);
				// Registered before the answer, so the service finds the map by name.
				AudioCacheService.registerCacheMap(filename, map);
			} else {
				// An existing map is read into in place, so the file's records are added over the
				// ones it holds, and a duplicate URL takes the file's record.
				read(this, filename, map);
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent in = new Intent("com.dev.app.nawal.zoghbi.AudioCacheLoader.broadcast." + result);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.dev.app.nawal.zoghbi.extra.FILENAME", filename);
		in.putExtra("com.dev.app.nawal.zoghbi.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.dev.app.nawal.zoghbi.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}

	/** Throws FileNotFoundException when the file does not exist. */
	static void read(Context context, String filename, AudioCacheMap map) throws IOException {
		// try-with-resources closes the stream even when readFrom throws.
		try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
			map.readFrom(in);
		}
	}
}
