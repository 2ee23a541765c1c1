package com.dev.app.nawal.zoghbi;

/**
 * Fills the track fields from the lookup result, then shows dialog 2 in place of dialog 3.
 */
final class Audio469248TrackInfoCallback
        implements InfoCallback {
    final AudioItem audioItem;
    final Audio469248 audio469248;

    Audio469248TrackInfoCallback(Audio469248 paramAudio469248, AudioItem paramAudioItem) {
        this.audio469248 = paramAudio469248;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio469248.removeDialog(3);
        this.audio469248.stopBlinking();
        this.audio469248.trackTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.audio469248.trackArtist = trackInfo.artist;
            this.audio469248.trackAlbum = trackInfo.album;
            this.audio469248.trackYear = trackInfo.year;
        } else {
            this.audio469248.trackArtist = "";
            this.audio469248.trackAlbum = "";
            this.audio469248.trackYear = "";
        }
        this.audio469248.trackShoutcast = "";
        this.audio469248.trackDescription = this.audioItem.description;
        // All fields are set before binding, and showingTrackInfo before the layout update, so
        // both see the new values.
        this.audio469248.showingTrackInfo = true;
        this.audio469248.infoTask = null; this.audio469248.pendingTrackInfo = null; this.audio469248.trackInfoScrollY = 0;
        this.audio469248.showDialog(2);
    }
}
