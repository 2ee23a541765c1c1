/*
 * Shows the track-info dialog for an item using only its title and description: it blanks the
 * other fields, clears the pending lookup and scroll position, and replaces dialog 3 with dialog
 * 2.
 */
package com.dev.app.nawal.zoghbi;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio469247 owner;

	final AudioItem item;

	ShowTrackInfoRunnable(Audio469247 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTicker();
		owner.pendingTask = null; owner.pendingItem = null; owner.trackInfoScrollY = 0;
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
