/*
 * Pairs a file path with the AudioCacheService that asked for its deletion, for handing to
 * FileDeleteTask as its callback.
 */
package com.dev.app.nawal.zoghbi;

/**
 * Delete callback that keeps the owning service and a file path.
 */
final class FileDeleteCallback implements FileDeleteTask.DeleteResultCallback {
	final AudioCacheService service;
	final String filePath;

	FileDeleteCallback(AudioCacheService service, String filePath) {
		this.service = service;
		this.filePath = filePath;
	}

	@Override
	public final void onResult(final boolean success) {
	}
}
