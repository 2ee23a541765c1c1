package com.dev.app.nawal.zoghbi;

/**
 * This callback fills the activity's track-info fields for the captured item, then opens dialog 2.
 */
final class Audio469243TrackInfoCallback implements InfoCallback
{
    Audio469243TrackInfoCallback(Audio469243 activity, AudioItem item)
    {
        this.audio = activity;
        this.item = item;
    }


    final Audio469243 audio;

    final AudioItem item;

    //--------------------------------------------------------------------------
    @Override
    public final void onTrackInfo(TrackInfo info)
    //--------------------------------------------------------------------------
    {
        //  Remove the dialog indicating that we're searching
        //  for track information.
        this.audio.removeDialog (3);

        this.audio.stopBlinking();

        this.audio.trackInfoTitle = this.item.title;
        // With no info, artist, album and year are blanked so the values of a previously shown
        // item are not carried over.
        if (info != null)
        {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The shoutcast field is always cleared for this item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // All fields are set before showDialog(2), so the dialog is filled from this item.
        this.audio.showingTrackInfo = true;

        this.audio.pendingTask = null; this.audio.pendingItem = null; this.audio.trackInfoScrollY = 0;

        //  Show the dialog with what we know about the item.
        this.audio.showDialog (2);
    }
}
