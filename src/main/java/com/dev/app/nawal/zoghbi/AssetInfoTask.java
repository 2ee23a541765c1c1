package com.dev.app.nawal.zoghbi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packed in the APK assets; the task closes the descriptor. */
public final class AssetInfoTask extends BaseLoadTask<AssetFileDescriptor, TrackInfo> {

	private InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				try {
					retriever.release();
				} finally {
					afd.close();
				}
			} catch (IOException e) {
				// Nothing is left to do with either.
			}
		}
	}

	@Override
	void deliver(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	@Override
	void dropListener() {
		callback = null;
	}
}
