/*
 * Answers cache questions from the application context that init stores, so init must run before
 * getCacheDirectory is called. Availability, and with it whether caching is on, follows the
 * external storage state.
 */
package com.dev.app.nawal.zoghbi;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Where downloaded tracks go and whether they may be downloaded and kept. */
public final class CacheSettings {

	private static Context appContext;

	private CacheSettings() {
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/** Tracks go to the app's own folder on external storage. */
	public static String getCacheDirectory() {
		// Rebuilt on each call from getExternalFilesDir(null), the app's own external folder.
		return new File(appContext.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
	}

	public static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** There is no setting to turn caching off, so it is on whenever storage is there. */
	public static boolean isCacheEnabled() {
		return isCacheAvailable();
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
