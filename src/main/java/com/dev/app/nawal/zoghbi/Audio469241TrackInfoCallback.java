package com.dev.app.nawal.zoghbi;

/**
 * Fills the track info fields for the captured item and then shows dialog 2.
 */
final class Audio469241TrackInfoCallback implements InfoCallback {

    final Audio469241 audio;
    final AudioItem item;

    Audio469241TrackInfoCallback(Audio469241 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.stopBlinkingTitle();

        audio.trackInfoTitle = item.title;

        // A null result blanks artist, album and year, so values from an earlier track are never
        // shown.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.pendingTask = null; audio.pendingTrack = null; audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
