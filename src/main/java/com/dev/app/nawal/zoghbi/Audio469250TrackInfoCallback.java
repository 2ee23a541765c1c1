/*
 * Callback that fills the track-info fields of an Audio469250 once a TrackInfo arrives, then opens
 * dialog 2. Title and description always come from the AudioItem; artist, album and year come from
 * the TrackInfo.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469250TrackInfoCallback implements InfoCallback {

    final AudioItem item;

    Audio469250TrackInfoCallback(final Audio469250 _outer, final AudioItem _item) {
        outer = _outer;
        item = _item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;

        // A null TrackInfo still opens the dialog, with artist, album and year left empty instead
        // of failing.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;
        // The pending task and item are cleared only after the fields are set, just before the
        // dialog opens.
        outer.pendingTask = null; outer.pendingItem = null; outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }

    final Audio469250 outer;
}
