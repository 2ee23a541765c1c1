package com.dev.app.nawal.zoghbi;

final class Audio469244TrackInfoCallback implements InfoCallback {
	final Audio469244 owner;
	final AudioItem item;

	Audio469244TrackInfoCallback(Audio469244 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo still opens the dialog
		// with blank artist, album and year.
		owner.removeDialog(3);
		owner.stopBlink();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoShowing = true;
		owner.pendingTask = null; owner.pendingItem = null; owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
