/*
 * Runnable for the Audio469249 screen's path without a lookup result. It fills the owner's track
 * fields from the AudioItem and opens dialog 2.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469249ShowInfoTask implements Runnable
{
	final Audio469249 owner;
	final AudioItem item;

	Audio469249ShowInfoTask(Audio469249 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same dialog as the successful lookup, but with only the item's own title and description
		// and the lookup tasks cleared first.
		owner.removeDialog(3);
		owner.stopBlinking();
		// Zeroing trackInfoScrollY makes dialog 2 start unscrolled.
		owner.pendingTask = null; owner.pendingTrackItem = null; owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
