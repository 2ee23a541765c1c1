/*
 * Keeps one record per track URL and persists them as a JSON document. Writers go through track,
 * which creates a record on first use with putIfAbsent, then change it and report to
 * statusListener. Readers get CacheItem.empty() for unknown URLs instead of null. readFrom and
 * mergeFrom fill the map from a file or another map, and writeTo serialises it for
 * AudioCacheSaver.
 */
package com.dev.app.nawal.zoghbi;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one audio cache file, by track URL. The cache service, its AsyncTasks and the
 * worker services all use it, so it is backed by a ConcurrentHashMap.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String fromUri, String filePath, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Both listeners are volatile, so a listener set on one thread is seen by the thread that
	 * calls changed.
	 */
	public volatile StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean isTracked(String url) {
		return items.containsKey(url);
	}

	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// Unknown URLs give CacheItem.empty() rather than null, so isCached and getStatus need no
		// null check.
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached(String url) {
		return getItem(url).flagged;
	}

	public void setCached(String url, boolean cached) {
		CacheItem item = track(url);
		item.flagged = cached;
		changed(url, item);
	}

	public CacheItem.CacheState getStatus(String url) {
		return getItem(url).state;
	}

	public void setStatus(String url, CacheItem.CacheState status) {
		CacheItem item = track(url);
		// Only a real change of state is reported, so setting the same state twice notifies once.
		if (item.state != status) {
			item.state = status;
			changed(url, item);
		}
	}

	public void setProgress(String url, int progress) {
		CacheItem item = track(url);
		// Progress is reported on every call, even when the value is unchanged.
		item.progress = progress;
		changed(url, item);
	}

	/** A tracked URL gives its file; a record's own path (as the screens pass it) is taken as is. */
	public String getFilePath(String key) {
		CacheItem item = items.get(key);
		if (item != null) {
			return item.filePath;
		}
		// For example, a tracked URL returns its stored path, and an empty key comes back empty.
		// "/data/x.mp3" is absolute and is returned as is, while "x.mp3" becomes the cache
		// directory joined with "x.mp3".
		if (key.isEmpty() || new File(key).isAbsolute()) {
			return key;
		}
		return new File(getDirectory(), key).getAbsolutePath();
	}

	public void setFilePath(String url, String path) {
		CacheItem item = track(url);
		item.filePath = path;
		changed(url, item);
	}

	/**
	 * Names the file after the URL's last segment, numbered when a file or another record already
	 * has that name, so two tracks never share one file; the path is stored for the URL.
	 */
	public String createFilePath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// A URL with no path segment is named "audio". Otherwise letters, digits, underscore, dot
		// and dash are kept and anything else becomes an underscore, so "my song.mp3" gives
		// "my_song.mp3".
		name = (name == null) ? "audio" : name.replaceAll("[^\\w.-]", "_");
		File file = new File(getDirectory(), name);
		// For example, if "a.mp3" is taken, the loop tries "1_a.mp3", then "2_a.mp3", checking
		// each against the disk and against the paths already given to other records.
		for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		// Storing the path at once makes isPathUsed reject it for the next URL, even before the
		// file is written.
		setFilePath(url, file.getPath());
		return file.getPath();
	}

	public String getDirectory() {
		return CacheSettings.getCacheDirectory();
	}

	/** Adds the other map's records; where both have a URL, a kept file wins. */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			// For example, if the entry here is unflagged and the other is flagged, the other
			// replaces it. If the entry here is flagged, it stays, and a URL found only in the
			// other map is added. The CacheItem object is shared, not copied, and no change
			// reaches statusListener.
			if ((mine == null) || (!mine.flagged && entry.getValue().flagged)) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Writes the records as JSON: {"items":[{url, path, flagged, state, progress}]}. */
	public void writeTo(OutputStream out) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// The state is written by its enum name so that readFrom can restore it with
				// valueOf.
				array.put(new JSONObject().put("url", entry.getKey()).put("path", item.filePath)
						.put("flagged", item.flagged).put("state", item.state.name()).put("progress", item.progress));
			}
			// The whole document is built in memory and written in one call as UTF-8.
			out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			// JSON errors are wrapped as IOException, so callers handle one failure type.
			throw new IOException(e);
		}
	}

	public void readFrom(InputStream in) throws IOException {
		// The stream is read to its end into memory before parsing, because the JSON parser takes
		// a whole string.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		try {
			JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject record = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				// A record missing a key throws a JSONException, which becomes an IOException. An
				// unknown state name makes valueOf throw an IllegalArgumentException, which is not
				// caught here.
				item.filePath = record.getString("path");
				item.flagged = record.getBoolean("flagged");
				item.state = CacheItem.CacheState.valueOf(record.getString("state"));
				item.progress = record.getInt("progress");
				// A download does not outlive its process; read back, it waits in the queue again.
				if (item.state == CacheItem.CacheState.DOWNLOADING) {
					item.state = CacheItem.CacheState.QUEUED;
				}
				// A record with a URL already in the map replaces it. Records put before a failing
				// record stay in the map.
				items.put(record.getString("url"), item);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private CacheItem track(String url) {
		CacheItem fresh = new CacheItem();
		// putIfAbsent returns the existing record if another thread got there first, so the fresh
		// one is dropped and every caller shares one record.
		CacheItem item = items.putIfAbsent(url, fresh);
		return (item != null) ? item : fresh;
	}

	private boolean isPathUsed(String path) {
		// A linear scan over all records, so createFilePath costs one scan per candidate name.
		for (CacheItem item : items.values()) {
			if (path.equals(item.filePath)) {
				return true;
			}
		}
		return false;
	}

	/** Every change reaches the listener, so the service counts it as unsaved. */
	private void changed(String url, CacheItem item) {
		// The listener is read once into a local, so it cannot turn null between the check and the
		// call.
		StatusListener listener = statusListener;
		if (listener != null) {
			// Only the URL and the state are passed, so a path, flag or progress change arrives
			// carrying the unchanged state.
			listener.onStatusChanged(url, item.state);
		}
	}
}
