/*
 * InfoCallback for one AudioItem that moves the owner activity from dialog 3 to dialog 2. Title
 * and description always come from the item. Artist, album and year come from the lookup result
 * when there is one. Every field is written before updateTrackInfoViews and showDialog(2) run, so
 * both see one consistent set.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469245TrackInfoCallback
    implements InfoCallback
{
    final Audio469245 owner;
    final AudioItem item;

    Audio469245TrackInfoCallback(Audio469245 owner, AudioItem item){
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings rather than null, so the
        // views show blanks.
        if (result != null) {
            // A non-null result is copied field by field as it is, so a null artist, album or year
            // inside it stays null.
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared, and the description always comes from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Track-info state is cleared after the views are filled and before the dialog is shown.
        owner.clearTrackInfoState();
        owner.showDialog(2);
    }
}
