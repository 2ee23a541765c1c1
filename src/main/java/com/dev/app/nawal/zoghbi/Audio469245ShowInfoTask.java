/*
 * Runnable that replaces dialog 3 with dialog 2 on the owner activity, filling the owner's
 * track-info fields from the AudioItem alone. The fields are written directly before
 * updateTrackInfoViews is called, so that call sees the new values. showingTrackInfo is set only
 * afterwards, just before showDialog(2).
 */
package com.dev.app.nawal.zoghbi;

final class Audio469245ShowInfoTask
    implements Runnable
{
    final Audio469245 owner;
    final AudioItem item;

    Audio469245ShowInfoTask(Audio469245 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fallback with only title and description from the item. All other track fields are emptied
     * before the dialog is shown.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
