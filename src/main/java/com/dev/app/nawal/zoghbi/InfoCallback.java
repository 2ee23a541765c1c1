package com.dev.app.nawal.zoghbi;

/** Receives the tags AssetInfoTask or StreamInfoTask read, on the main thread. */
public interface InfoCallback {

	/** info is null when no tag could be read. */
	void onTrackInfo(TrackInfo info);
}
