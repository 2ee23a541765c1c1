/*
 * When a lookup finishes, fills the owner's track-info fields and swaps dialog 3 for dialog 2,
 * clearing the pending lookup and scroll position.
 */
package com.dev.app.nawal.zoghbi;

final class TrackInfoLoadedCallback implements InfoCallback
{
	TrackInfoLoadedCallback(Audio469247 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Audio469247 owner;
	
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopTicker();
		owner.trackInfoTitle = item.title;

		// A null result leaves artist, album and year blank rather than null.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.pendingTask = null; owner.pendingItem = null; owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
