/*
 * InfoCallback holding the Audio469249 activity and the AudioItem that a lookup was made for.
 * onTrackInfo writes the result into the owner's track fields and replaces dialog 3 with dialog 2.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469249TrackInfoCallback
implements InfoCallback
{

	final Audio469249			owner;
	final AudioItem	item;

	Audio469249TrackInfoCallback(Audio469249 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// All fields are filled in before showDialog(2) so the dialog reads the current values. A
		// null trackInfo leaves artist, album and year blank.
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		// The pending task and item are cleared after the fields are set, so a finished lookup
		// leaves nothing pending.
		owner.pendingTask = null; owner.pendingTrackItem = null; owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
