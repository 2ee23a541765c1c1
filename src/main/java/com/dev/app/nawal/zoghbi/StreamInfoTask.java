/*
 * Runs on BaseLoadTask's background thread with one URL, opens it in a MediaMetadataRetriever, and
 * passes TrackInfo.read's result, or null on failure, to deliver, which hands it to the callback.
 */
package com.dev.app.nawal.zoghbi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at an http(s) URL or a file path. */
public final class StreamInfoTask extends BaseLoadTask<String, TrackInfo> {

	private InfoCallback callback;

	public StreamInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		// Only the first URL is read.
		String url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The one-argument form takes only file paths.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to do with it.
			}
		}
	}

	@Override
	void deliver(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	@Override
	void dropListener() {
		// Clearing the callback stops the task from holding the screen that gave it.
		callback = null;
	}
}
