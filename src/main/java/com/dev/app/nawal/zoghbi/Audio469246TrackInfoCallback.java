/*
 * InfoCallback that turns a track-info lookup for one AudioItem into the owner's track-info
 * dialog. Title and description always come from the item, artist, album and year come from the
 * result when there is one, and shoutcast is always blank. It hides the progress, binds the
 * fields, then prepares and shows dialog 2.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469246TrackInfoCallback implements InfoCallback {
    final Audio469246 owner;
    final AudioItem item;

    Audio469246TrackInfoCallback(Audio469246 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo leaves empty strings rather than null in the artist, album and year
            // fields.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are bound only after every one of them is set.
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after binding, which is the reverse of the order the
        // show-info task uses.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
