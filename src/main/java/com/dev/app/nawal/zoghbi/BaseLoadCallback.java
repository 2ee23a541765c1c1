/*
 * Turns the outcome of a status-page lookup or a tag read into page events for Audio469248.
 * MetadataTask calls onError just before onResult, so onError answers first and sets a flag that
 * keeps onResult from also firing onPageReady. ERROR_IO sets no flag, so after an I/O failure the
 * empty track still reaches onPageReady. The flag is never cleared, so each instance serves one
 * lookup.
 */
package com.dev.app.nawal.zoghbi;

import java.io.InputStream;

/**
 * Base of Audio469248's track-info callbacks. It takes the results of the lookup tasks and hands
 * them on as page events: the status page or the tags are ready, the stream has no status page,
 * or its url cannot be used.
 */
abstract class BaseLoadCallback implements MetadataTask.OnResultListener, InfoCallback {

	final Audio469248 activity;
	final AudioItem item;
	/** Set once onError has answered the lookup, so onResult hands nothing on after it. */
	private boolean answered;

	BaseLoadCallback(Audio469248 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public abstract void onUrlInvalid(String urlString);

	public abstract void onCreateWebPage(String remoteUrl);

	public abstract void onPageReady(Object metadata, String contentType, InputStream in);

	public abstract void onStreamBad();

	public abstract void onExternalBrowserRequested(String urlString);

	@Override
	public void onError(String url, int code) {
		if (code == MetadataTask.ERROR_BAD_URL) {
			// Set before the abstract call, so it is already true when the onResult that follows
			// comes in.
			answered = true;
			onUrlInvalid(url);
		} else if (code == MetadataTask.ERROR_NOT_STATUS_PAGE) {
			answered = true;
			onStreamBad();
		}
	}

	@Override
	public void onResult(ResolvedTrack track) {
		if (!answered) {
			onPageReady(track, null, null);
		}
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		// Tags pass on whatever the answered flag says, null included.
		onPageReady(info, null, null);
	}
}
