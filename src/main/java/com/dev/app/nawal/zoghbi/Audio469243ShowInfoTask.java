package com.dev.app.nawal.zoghbi;

/**
 * This fallback shows only the title and description, with every other field blank.
 */
final class Audio469243ShowInfoTask implements Runnable
{
    Audio469243ShowInfoTask(Audio469243 activity, AudioItem item)
    {
        this.audio = activity;
        this.item = item;
    }


    final Audio469243 audio;

    final AudioItem item;



    //--------------------------------------------------------------------------
    @Override
    public final void run()
    //--------------------------------------------------------------------------
    {
        //  Remove the dialog indicating that we're searching
        //  for track information.
        this.audio.removeDialog (3);

        this.audio.stopBlinking();
        this.audio.pendingTask = null; this.audio.pendingItem = null; this.audio.trackInfoScrollY = 0;

        // These are the same values the track-info callback sets when info is null, so the dialog
        // looks the same either way.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;

        //  Show the dialog with what we know about the item.
        this.audio.showDialog (2);
    }
}
