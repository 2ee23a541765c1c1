/*
 * Passes a MetadataTask's outcome for one AudioItem to the Audio469249 activity. Results go to
 * showTrackInfo, and the HTML of the two listed errors is kept in lastBadHtml.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469249TrackResultListener
implements MetadataTask.OnResultListener
{
	final Audio469249			owner;
	final AudioItem	item;

	Audio469249TrackResultListener(Audio469249 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(ResolvedTrack loadResult)
	{
		// The item given at construction travels with the result.
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String html, int loadErrorCode)
	{
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Every other code is ignored.
		if (loadErrorCode == MetadataTask.ERROR_BAD_URL || loadErrorCode == MetadataTask.ERROR_NOT_STATUS_PAGE)
		{
			owner.lastBadHtml = html;
			return;
		}
		else
		{
			return;
		}
	}
}
