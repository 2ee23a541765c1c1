/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, folder and sound type from the intent, open picks a source stream, and store writes it to
 * shared storage and returns its MediaStore Uri. Only after that is the default set. Any exception
 * along the way, a null track extra included, becomes the ERROR broadcast, so each intent gets
 * exactly one reply.
 */
package com.dev.app.nawal.zoghbi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * public folder of that kind of sound, registers it with MediaStore and sets it through
 * RingtoneManager. Broadcasts RINGTONE_SET when done, else ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Results go out only through LocalBroadcastManager and carry CATEGORY_DEFAULT, so a
	 * receiver's filter must list that category to match.
	 */
	static final String AUDIO_ITEM = "com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR";
	static final String ERROR_MESSAGE = "com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type means the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			InputStream in = open(item, folder);
			Uri uri;
			// The input is closed even when storing fails; copy closes the output.
			try {
				uri = store(item, in, type);
			} finally {
				in.close();
			}
			// The default is set last, so it only ever points at an entry whose data has been
			// written.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(RINGTONE_SET);
		} catch (Exception e) {
			result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The track's data: an asset under the playlist folder, a file at its path, or a download. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With a folder, the asset path is built from it: folder "audio" and url "a.mp3" open
			// "audio/a.mp3".
			boolean inFolder = folder != null && !folder.isEmpty();
			return getAssets().open(inFolder ? folder + "/" + item.url : item.url);
		}
		File file = new File(item.url);
		// Anything that is neither an asset nor an existing file is taken as a URL; a malformed
		// string throws here and ends in the ERROR broadcast.
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		URLConnection connection = new URL(item.url).openConnection();
		// Both timeouts use the load tasks' value, so a stalled server fails the request instead
		// of holding the worker.
		connection.setConnectTimeout(BaseLoadTask.TIMEOUT);
		connection.setReadTimeout(BaseLoadTask.TIMEOUT);
		return connection.getInputStream();
	}

	/** Copies the data into the public folder of the sound type and returns its MediaStore entry. */
	private Uri store(AudioItem item, InputStream in, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// At most one flag is true, matching the folder chosen above; any other type gets the
		// ringtone folder with all three flags false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// MediaStore writes the file and gives it a new name if the name is taken.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			uri = resolver.insert(table, values);
			if (uri != null) {
				copy(in, resolver.openOutputStream(uri));
			}
		} else {
			// Before Q the service writes the file itself, replacing any file of that name, and
			// then registers its path.
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			// The file was written over in place, so its earlier entry goes.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			uri = resolver.insert(table, values);
		}
		// Covers both branches: insert returns null when the provider refuses the row.
		if (uri == null) {
			throw new IOException("MediaStore took no entry for " + name);
		}
		return uri;
	}

	/**
	 * Copies until read stops returning bytes, then closes only the output and leaves the input to
	 * its caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
