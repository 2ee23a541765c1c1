/*
 * Calls SetRingtoneService's onHandleIntent directly on intents carrying an item, a folder and a
 * sound type. It checks the outcome in three places: the single local broadcast the service sends
 * (RINGTONE_SET or ERROR), RingtoneManager's default URI, and the rows and files kept by a
 * ContentProvider registered under MediaStore's authority. Ids are 1-based list positions, so any
 * returned URI maps back to its inserted values and to a file under external storage. Asset,
 * local-file and HTTP sources are covered, as well as an unreadable asset.
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** Stands in for the system's MediaStore: keeps each row's values and its file. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Row i holds the values of id i + 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		File file(Uri uri) {
			ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
			// The relative path is joined to the display name with no separator, so it must end in
			// "/", as in "Ringtones/".
			return new File(Environment.getExternalStorageDirectory(),
					row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the list size after the add, so the first insert gets 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File file = file(uri);
			// The folder is created before the file is opened for writing; parseMode turns a mode
			// such as "w" into open flags.
			file.getParentFile().mkdirs();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Only insert and openFile keep any state; the other operations answer null or 0 and
		 * change nothing.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private MediaStoreStandIn mediaStore;

	@Before
	public void setUp() {
		// Registering under MediaStore.AUTHORITY routes the service's MediaStore calls to this
		// provider.
		mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// With the default category in the filter, broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Runs the service on the item as a screen starts it; returns the broadcast it sends. */
	private Intent setSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
				.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		broadcasts.clear();
		// The service runs synchronously on the test thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Idling lets LocalBroadcastManager deliver what the service sent. Exactly one reply must
		// arrive.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	@Test
	public void makesAnAssetTrackTheDefaultRingtoneNotificationAndAlarmSound() {
		// The three arrays are parallel: index i pairs a type with its expected folder and flag
		// column.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { "Ringtones/", "Notifications/", "Alarms/" };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		AudioItem item = new AudioItem("track1.wav", "Tone 1", "", AudioItem.SourceType.ASSET);
		for (int i = 0; i < types.length; i++) {
			Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			Intent reply = setSound(item, "audio", types[i]);
			// On failure the assertion message shows the service's error text.
			assertEquals(reply.getStringExtra(SetRingtoneService.ERROR_MESSAGE), SetRingtoneService.RINGTONE_SET,
					reply.getAction());
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertNotNull(uri);
			assertNotEquals(before, uri);
			ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(uri) - 1);
			assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			assertEquals("Tone 1", row.getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(row.getAsBoolean(flags[i]));
			assertEquals(8044, mediaStore.file(uri).length());
		}
	}

	@Test
	public void copiesALocalFileOrADownload() throws Exception {
		// All bytes are zero, and only the first 1000 go to the local file while the server sends
		// all 3000, so the copy's length shows which source was read.
		byte[] sound = new byte[3000];
		File local = new File(app.getCacheDir(), "local.wav");
		try (FileOutputStream out = new FileOutputStream(local)) {
			out.write(sound, 0, 1000);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote.wav", exchange -> {
			exchange.sendResponseHeaders(200, sound.length);
			exchange.getResponseBody().write(sound);
			exchange.close();
		});
		server.start();
		try {
			String[] urls = { local.getPath(), "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav" };
			long[] sizes = { 1000, 3000 };
			for (int i = 0; i < urls.length; i++) {
				setSound(new AudioItem(urls[i], "Tone", "", AudioItem.SourceType.URL), "", RingtoneManager.TYPE_ALARM);
				// Each run replaces the default alarm, so the URI read here belongs to this
				// iteration.
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
				assertEquals(sizes[i], mediaStore.file(uri).length());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void reportsAnErrorForATrackItCannotRead() {
		Intent reply = setSound(new AudioItem("missing.wav", "None", "", AudioItem.SourceType.ASSET), "audio",
				RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(SetRingtoneService.ERROR, reply.getAction());
		assertNotNull(reply.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
		// No default was set before this test, and a failed copy leaves it null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
