package com.dev.app.nawal.zoghbi;

/**
 * Passes a track's load result on to its owner.
 */
final class TrackLoadListener implements MetadataTask.OnResultListener
{
	final AudioItem item;
	final Audio469247 owner;

	TrackLoadListener(Audio469247 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ResolvedTrack result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 store the resolved url as owner.lastUrl; any other value leaves
		// it unchanged.
		if (errorCode == MetadataTask.ERROR_BAD_URL || errorCode == MetadataTask.ERROR_NOT_STATUS_PAGE)
			owner.lastUrl = url;
	}
}
