package com.dev.app.nawal.zoghbi;

/**
 * Shows dialog 2 with only the item's title and description; the other info fields are cleared.
 */
final class Audio469240ShowInfoTask implements Runnable {

    final Audio469240 audio;
    final AudioItem item;

    Audio469240ShowInfoTask(Audio469240 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.infoTask = null; audio.trackInfoItem = null; audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
