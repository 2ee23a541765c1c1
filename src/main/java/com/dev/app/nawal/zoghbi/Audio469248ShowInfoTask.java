/*
 * Runnable that closes dialog 3, stops the blinking, and clears the pending lookup and scroll
 * position. It then fills the owner's track fields from the AudioItem and opens dialog 2.
 */
package com.dev.app.nawal.zoghbi;

/**
 * Fallback that opens dialog 2 with only the item's title and description.
 */
final class Audio469248ShowInfoTask
        implements Runnable {
    final AudioItem audioItem;
    final Audio469248 owner;

    Audio469248ShowInfoTask(Audio469248 activity, AudioItem item) {
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        // Nulling infoTask and pendingTrackInfo and zeroing the scroll means dialog 2 opens at its
        // top with no lookup left pending.
        this.owner.infoTask = null; this.owner.pendingTrackInfo = null; this.owner.trackInfoScrollY = 0;
        this.owner.trackTitle = this.audioItem.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.audioItem.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
