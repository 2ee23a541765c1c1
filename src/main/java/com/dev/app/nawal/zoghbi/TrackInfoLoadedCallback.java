package com.dev.app.nawal.zoghbi;

/**
 * Copies a track info lookup into the owner's fields, then shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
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
		Audio469247.access$5300(owner);
		owner.trackInfoTitle = item.title;

		// A null result blanks artist, album and year rather than leaving nulls. Title and
		// description always come from the item.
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
		Audio469247.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio469247.access$5500(owner);
		owner.showDialog(2);
	}
}
