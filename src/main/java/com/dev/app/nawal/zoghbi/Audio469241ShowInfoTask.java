package com.dev.app.nawal.zoghbi;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * cleared.
 */
final class Audio469241ShowInfoTask implements Runnable {

    final Audio469241 audio;
    final AudioItem item;

    Audio469241ShowInfoTask(Audio469241 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinkingTitle();
        audio.pendingTask = null; audio.pendingTrack = null; audio.trackInfoScrollY = 0;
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
