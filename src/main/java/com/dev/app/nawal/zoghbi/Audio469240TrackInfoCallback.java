package com.dev.app.nawal.zoghbi;

/**
 * Fills the track info fields for the captured item and then shows dialog 2.
 */
final class Audio469240TrackInfoCallback implements InfoCallback {

    final Audio469240 audio;
    final AudioItem item;

    Audio469240TrackInfoCallback(Audio469240 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.stopBlinking();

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
        audio.infoTask = null; audio.trackInfoItem = null; audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
