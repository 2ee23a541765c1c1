/*
 * Keeps a list of AudioItems with a cursor, currentIndex, that step moves through either the list
 * order or a shuffled order starting at the current track, wrapping only under ALL_TRACKS.
 * PlaylistExpander fills a list off the main thread from parallel resource arrays, expanding each
 * playlist entry into the tracks of its .m3u, and its volatile state lets the main thread cancel
 * it between entries and lines. PlaylistLoader writes and reads the id, key, name, folder and
 * tracks as JSON; load must run before toPlaylist, since it keeps the file name that toPlaylist
 * reopens.
 */
package com.dev.app.nawal.zoghbi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with a cursor, a play order and the shuffle and repeat modes. Built by
 * PlaylistExpander, stored and read back by PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** Why the cursor moves on: MANUAL (Next) skips even a repeated track, COMPLETED repeats it. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String key;
	public String name;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	public String description, author, artwork, category;
	/** The cursor; -1 means there is no current track. */
	public int currentIndex = -1;
	public int currentPosition;
	public String currentFile;
	public long createdMillis, modifiedMillis;
	public String playlistName;
	public boolean unfetchedTitles;
	public String path, url, source;

	/**
	 * The list order is the sequential play order; currentIndex and the entries of order are
	 * indexes into it.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Track indexes in shuffled play order; made on the first shuffled step. */
	private int[] order;

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An out-of-range index is ignored and the cursor keeps its old value.
	 */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Only constructed items are ever added, so this is true exactly for a valid index.
	 */
	public boolean isPlayable(int index) {
		return getItem(index) != null;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/**
	 * The first track whose URL matches; -1 for a null URL or no match.
	 */
	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** A new random play order that starts with the current track, so each track comes once. */
	public void shuffle() {
		// With 4 tracks and the cursor on 2, rest is [0, 1, 3], shuffles to e.g. [3, 0, 1], and
		// becomes [2, 3, 0, 1]; with no current track all tracks are shuffled.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		if (isValidIndex(currentIndex)) {
			rest.add(0, currentIndex);
		}
		order = new int[rest.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = rest.get(i);
		}
	}

	public void previous() {
		int index = step(-1);
		if (index != -1) {
			currentIndex = index;
		}
	}

	/**
	 * Moves the cursor to the next track of the play order. False when the list is empty or
	 * at its end without ALL_TRACKS; the cursor then stays.
	 */
	public boolean advance(AdvanceReason reason) {
		// A finished track under ONE_TRACK keeps the cursor where it is; true only if there is a
		// current track to replay.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return isValidIndex(currentIndex);
		}
		int index = step(1);
		if (index != -1) {
			currentIndex = index;
		}
		return index != -1;
	}

	/** The track `delta` places away in the play order, wrapping only with ALL_TRACKS; -1 past an end. */
	private int step(int delta) {
		int n = items.size();
		if (n == 0) {
			return -1;
		}
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// The order is rebuilt when missing or when the list size changed since it was made.
		if (shuffled && (order == null || order.length != n)) {
			shuffle();
		}
		int position = currentIndex;
		if (shuffled) {
			position = -1;
			// Finds the cursor's place in the shuffled order; with no current track it stays -1,
			// so a step of +1 lands on order[0].
			for (int i = 0; i < n; i++) {
				if (order[i] == currentIndex) {
					position = i;
				}
			}
		}
		position += delta;
		if (position < 0 || position >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			// Wraps around the ends: with 5 tracks position 5 becomes 0 and position -1 becomes 4.
			position = (position + n) % n;
		}
		return shuffled ? order[position] : position;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Lists are matched by id only; a list without an id matches none.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * True only when both lists hold the same tracks, by AudioItem.isSameTrack, in the same order.
	 */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Nothing to check: the callers only call it before syncing with the service's list. */
	public static void checkState() {
	}

	/** True when a track of the arrays is a `playlist` entry that the manager has to expand. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		for (String type : context.getResources().getStringArray(trackTypesResId)) {
			if (PLAYLIST_TYPE.equals(type.trim())) {
				return true;
			}
		}
		return false;
	}

	/** The track type of an entry that stands for the tracks of an .m3u file. */
	static final String PLAYLIST_TYPE = "playlist";

	static boolean isRemote(String location) {
		return location.startsWith("http://") || location.startsWith("https://");
	}

	/** The asset path of a location relative to the folder. */
	static String assetPath(String folder, String location) {
		// Folder music and location a.m3u give music/a.m3u; a null or empty folder leaves the
		// location as it is.
		return folder == null || folder.length() == 0 ? location : folder + "/" + location;
	}

	/**
	 * Builds a Playlist from parallel arrays of files, titles, descriptions and types; a
	 * `playlist` entry (an .m3u asset or URL) stands for the tracks it lists.
	 */
	public static class PlaylistExpander {
		public String key;
		public String playlistId;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String folder;
		public String description, author, artwork, category;
		/**
		 * Applied in build only if it is a valid index into the expanded list; otherwise the
		 * cursor starts at 0.
		 */
		public int currentIndex;
		public int currentPosition;
		public String currentFile;
		public long createdMillis, modifiedMillis;
		public String playlistName;
		public boolean unfetchedTitles;
		public String path, url, source;

		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/** The manager's builder gets no context; assets are read through the app's. */
		private static volatile Context appContext;
		/**
		 * Volatile because cancel writes it on the main thread while the worker reads it between
		 * entries and lines.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** The screen's builder; the list is named after the screen's title. */
		public PlaylistExpander(Context context) {
			appContext = context.getApplicationContext();
			// Any context other than an Activity leaves the list unnamed.
			name = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
		}

		/** The manager's builder: the expanded list keeps the current id and name. */
		public PlaylistExpander(String id, String name) {
			playlistId = id;
			this.name = name;
		}

		/**
		 * The four arrays are read by the same index, so each must be at least as long as the
		 * files array.
		 */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/** Adds one track per entry; reads `playlist` entries, so it runs off the main thread. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only PENDING moves to RUNNING, so a builder cancelled before it starts stays
			// cancelled.
			if (state == PlaylistLoader.LoaderState.PENDING) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// A playlist entry is recognised after trimming, while other entries pass their
				// type token to AudioItem.SourceType.fromToken.
				if (!PLAYLIST_TYPE.equals(trackTypes[i].trim())) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.SourceType.fromToken(trackTypes[i])));
					continue;
				}
				try {
					readM3u(files[i]);
				} catch (IOException e) {
					e.printStackTrace();
					// One unreadable .m3u marks the build as failed, though the remaining entries
					// are still read; a failure while cancelling is not recorded.
					if (!isCancelled()) {
						state = PlaylistLoader.LoaderState.FAILED;
					}
				}
			}
			return this;
		}

		private void readM3u(String location) throws IOException {
			// An asset .m3u is looked up under folder, so folder must be set before tracks are
			// added.
			InputStream in = isRemote(location) ? new URL(location).openStream()
					: appContext.getAssets().open(assetPath(folder, location));
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String title = null;
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// The title is whatever follows the first comma, e.g. #EXTINF:123,Artist -
						// Song gives Artist - Song; with no comma, indexOf gives -1 and the whole
						// line is taken.
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// An #EXTINF title names only the next track and is then cleared; a track
						// without one is titled by its own location.
						items.add(new AudioItem(line, title != null ? title : line, "",
								isRemote(line) ? AudioItem.SourceType.URL : AudioItem.SourceType.ASSET));
						title = null;
					}
				}
			} finally {
				reader.close();
			}
		}

		/** The list, or null when a playlist entry could not be read. */
		public Playlist build() {
			// A cancelled build still returns the tracks read so far.
			if (state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = playlistId;
			p.key = key;
			p.name = name;
			p.folder = folder;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.description = description;
			p.author = author;
			p.artwork = artwork;
			p.category = category;
			p.currentPosition = currentPosition;
			p.currentFile = currentFile;
			p.createdMillis = createdMillis;
			p.modifiedMillis = modifiedMillis;
			p.playlistName = playlistName;
			p.unfetchedTitles = unfetchedTitles;
			p.path = path;
			p.url = url;
			p.source = source;
			p.items.addAll(items);
			// The cursor starts on the first track, or -1 for an empty list, and setCurrentIndex
			// then moves it only to a valid wanted index: with 3 tracks a wanted index of 5 leaves
			// it on 0.
			p.currentIndex = items.isEmpty() ? -1 : 0;
			p.setCurrentIndex(currentIndex);
			// A cancel that came during the build is not overwritten by DONE.
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return p;
		}

		/** Called from the main thread; the worker stops at the next entry or line. */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's private files: a header line holding the
	 * save time, then a line holding the list, both JSON.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Set by start and finish; only the PENDING, RUNNING and DONE states are ever written by
		 * this class.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Save time in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private String filename;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads only the header, so the age can be checked before the list is read. */
		public void load(Context context, String filename) throws IOException {
			start();
			// Kept so toPlaylist reopens the same file.
			this.filename = filename;
			BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				timestamp = new JSONObject(in.readLine()).getLong("timestamp");
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				in.close();
			}
		}

		public Playlist toPlaylist(Context context) throws IOException {
			BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				// Skips the header line that load has already read.
				in.readLine();
				JSONObject json = new JSONObject(in.readLine());
				Playlist p = new Playlist();
				// Absent fields read back as null rather than failing.
				p.id = json.optString("id", null);
				p.key = json.optString("key", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					// The type is read back by enum name, the same name save writes with
					// source.name().
					p.items.add(new AudioItem(t.getString("url"), t.getString("title"), t.getString("description"),
							AudioItem.SourceType.valueOf(t.getString("type"))));
				}
				// Only id, key, name, folder and tracks are stored, so a restored list starts at
				// its first track with the default shuffle and repeat modes.
				p.currentIndex = p.items.isEmpty() ? -1 : 0;
				finish();
				return p;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				in.close();
			}
		}

		/** Writes a temporary file and renames it, so an interrupted save leaves no partial file. */
		public void save(Context context, String filename) throws IOException {
			start();
			// The save time is taken before writing and written into the header.
			timestamp = System.currentTimeMillis();
			File file = context.getFileStreamPath(filename);
			File part = new File(file.getPath() + ".part");
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("key", playlist.key);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("type", item.source.name()));
				}
				json.put("tracks", tracks);
				Writer out = new OutputStreamWriter(new FileOutputStream(part), "UTF-8");
				try {
					// JSONObject.toString writes no line breaks, so each object fits the one line
					// that readLine gives back.
					out.write(new JSONObject().put("timestamp", timestamp) + "\n" + json + "\n");
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// The rename happens only after the writer is closed, so the target file holds either
			// the old list or the complete new one.
			if (!part.renameTo(file)) {
				throw new IOException("Cannot rename " + part);
			}
			finish();
		}

		private void start() {
			// Only PENDING moves to RUNNING, so a state already set elsewhere, such as CANCELLED,
			// is kept.
			if (state == LoaderState.PENDING) {
				state = LoaderState.RUNNING;
			}
		}

		private void finish() {
			// Only RUNNING moves to DONE, so a cancel during the read or write is not overwritten.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
