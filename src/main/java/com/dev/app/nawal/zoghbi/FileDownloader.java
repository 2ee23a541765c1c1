/*
 * Each start command either queues a download on a single worker thread or records a cancel time
 * for a URL. The worker skips a request cancelled before it ran and one whose target already
 * exists. Otherwise it streams the body into a .part file, checking the cancel times between
 * reads, and renames the part over the target only when the whole body arrived. Every step goes
 * out as a local broadcast carrying the request's extras, and the service stops itself once
 * nothing is queued.
 */
package com.dev.app.nawal.zoghbi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread and reports each step by local broadcast,
 * echoing the request's extras. Not an IntentService: a CANCEL must not wait behind the download
 * it stops.
 */
public class FileDownloader extends Service {

	private static final String PREFIX = "com.dev.app.nawal.zoghbi.";

	/**
	 * One thread, so queued downloads run one at a time in the order they were asked for.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Time of the last cancel per URL; a request made no later than it is dropped. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * Queued or running downloads; only touched on the main thread, in onStartCommand and the
	 * posted decrement, so it needs no lock.
	 */
	private int pending;
	/**
	 * The newest start id, so stopSelf only stops the service when no later command has arrived.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
					intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
			// A cancel with nothing queued leaves no work, so the service stops at once.
			if (pending == 0) {
				stopSelf(startId);
			}
		} else {
			pending++;
			executor.execute(() -> {
				download(intent);
				handler.post(() -> {
					// Posted to the main thread so the count is changed on the same thread that
					// raises it.
					if (--pending == 0) {
						stopSelf(lastStartId);
					}
				});
			});
		}
		// A killed service is not restarted; unfinished requests are dropped.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	private void download(Intent request) {
		String url = request.getStringExtra(PREFIX + "extra.FROM_URI");
		File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
		// The body goes to a side file, so the target path only ever holds a complete download.
		File part = new File(file.getPath() + ".part");
		// A cancel that arrived while the request waited in the queue stops it before any network
		// work.
		if (isCancelled(request)) {
			send(request, "CANCELLED");
			return;
		}
		// The service never asks to overwrite: a file already there is the download.
		if (file.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
			send(request, "DOWNLOADED");
			return;
		}
		send(request, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = connect(new URL(url), request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " "
						+ connection.getResponseMessage());
			}
			String type = connection.getContentType();
			List<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters such as "; charset=utf-8" do not change the type.
			if ((type != null) && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLength gives -1 for an unknown length, which is sent as a total of 0.
			long total = Math.max(connection.getContentLength(), 0);
			long loaded = 0;
			long lastProgress = System.currentTimeMillis();
			boolean cancelled;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int n;
				// The cancel check comes before each read, so a cancel stops the copy within one
				// buffer, and the flag records which of the two conditions ended the loop.
				while (!(cancelled = isCancelled(request)) && ((n = in.read(buffer)) != -1)) {
					out.write(buffer, 0, n);
					loaded += n;
					// Progress broadcasts are limited to one per 500 ms, however fast the reads
					// come.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						// A copy of the request carries the byte counts, so later broadcasts from
						// the request do not pick them up.
						send(new Intent(request).putExtra(PREFIX + "extra.PROGRESS_BYTES", loaded)
								.putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
					}
				}
			}
			if (cancelled) {
				// A cancelled download leaves no partial file behind.
				part.delete();
				send(request, "CANCELLED");
			} else if (part.renameTo(file)) {
				send(request, "DOWNLOADED");
			} else {
				throw new IOException("Unable to rename " + part + " to " + file);
			}
		} catch (IOException e) {
			// Any I/O failure, a refused type or a bad status included, removes the partial file
			// before reporting.
			part.delete();
			send(new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString()), "ERROR");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Follows redirects by hand, since HttpURLConnection does not follow one from http to https. */
	private static HttpURLConnection connect(URL url, String accept) throws IOException {
		// Up to five redirects: on the sixth 3xx reply with a Location the loop returns that
		// reply, which download then rejects as not HTTP_OK.
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			// Any non-3xx reply, or a 3xx with no Location, ends the loop and is returned as it
			// is.
			if ((code / 100 != 3) || (location == null) || (redirects == 5)) {
				return connection;
			}
			connection.disconnect();
			// The Location is resolved against the current URL, so a relative path such as
			// /file.mp3 keeps the host.
			url = new URL(url, location);
		}
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(PREFIX + "extra.FROM_URI"));
		// A cancel at time 1000 drops a request stamped 900 or 1000, while a request stamped 1100,
		// made after it, still runs.
		return (cancelTime != null) && (cancelTime >= request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
	}

	private void send(Intent request, String result) {
		// The action names the step, e.g. the prefix plus FileDownloader.broadcast.DOWNLOADED.
		Intent in = new Intent(PREFIX + "FileDownloader.broadcast." + result);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras, the URL and target path among them, are echoed so receivers can tell
		// which download the step belongs to.
		in.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}
}
