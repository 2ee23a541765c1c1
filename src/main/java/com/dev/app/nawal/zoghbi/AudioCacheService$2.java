package com.dev.app.nawal.zoghbi;

/**
 * Delete callback that keeps the owning service and a file path.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteResultCallback {
	final AudioCacheService service;
	final String filePath;

	AudioCacheService$2(AudioCacheService service, String filePath) {
		this.service = service;
		this.filePath = filePath;
	}

	@Override
	public final void onResult(final boolean success) {
	}
}
