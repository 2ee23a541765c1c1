/*
 * InfoCallback for one AudioItem on the Audio469248 screen. It writes the item's title and
 * description, and the lookup's artist, album and year, into the owner's track fields. It then
 * drops the finished lookup, resets the scroll and replaces dialog 3 with dialog 2.
 */
package com.dev.app.nawal.zoghbi;

/**
 * Fills the track fields from the lookup result, then shows dialog 2 in place of dialog 3.
 */
final class Audio469248TrackInfoCallback
        implements InfoCallback {
    final AudioItem audioItem;
    final Audio469248 owner;

    Audio469248TrackInfoCallback(Audio469248 activity, AudioItem item) {
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.trackTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // Shoutcast is blank on both branches, whether or not a result arrived.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.audioItem.description;
        // All fields are set before binding, and showingTrackInfo before the layout update, so
        // both see the new values.
        this.owner.showingTrackInfo = true;
        // The finished lookup is dropped and the scroll reset only after the fields are set, just
        // before dialog 2 opens at its top.
        this.owner.infoTask = null; this.owner.pendingTrackInfo = null; this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
