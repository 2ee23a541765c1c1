package com.dev.app.nawal.zoghbi;

/**
 * Fallback that opens dialog 2 with only the item's title and description.
 */
final class Audio469248ShowInfoTask
        implements Runnable {
    final AudioItem audioItem;
    final Audio469248 audio469248;

    Audio469248ShowInfoTask(Audio469248 paramAudio469248, AudioItem paramAudioItem) {
        this.audio469248 = paramAudio469248;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void run() {
        this.audio469248.removeDialog(3);
        this.audio469248.stopBlinking();
        this.audio469248.infoTask = null; this.audio469248.pendingTrackInfo = null; this.audio469248.trackInfoScrollY = 0;
        this.audio469248.trackTitle = this.audioItem.title;
        this.audio469248.trackArtist = "";
        this.audio469248.trackAlbum = "";
        this.audio469248.trackYear = "";
        this.audio469248.trackShoutcast = "";
        this.audio469248.trackDescription = this.audioItem.description;
        this.audio469248.showingTrackInfo = true;
        this.audio469248.showDialog(2);
    }
}
