package com.dev.app.nawal.zoghbi;

final class Audio469244TrackResultListener implements MetadataTask.OnResultListener {
	final Audio469244 owner;
	final AudioItem item;

	Audio469244TrackResultListener(Audio469244 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(ResolvedTrack result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML on the owner; all other codes are ignored.
		if ((errorCode == MetadataTask.ERROR_BAD_URL) || (errorCode == MetadataTask.ERROR_NOT_STATUS_PAGE)) {
			owner.lastBadHtml = html;
		}
	}
}
