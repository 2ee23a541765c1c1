package com.dev.app.nawal.zoghbi;

final class Audio469244ShowInfoTask implements Runnable {
	final Audio469244 owner;
	final AudioItem item;

	Audio469244ShowInfoTask(Audio469244 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlink();
		owner.pendingTask = null; owner.pendingItem = null; owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
