/*
 * Runnable that shows track info straight from an AudioItem, with no metadata lookup. It dismisses
 * dialog 3, stops blinking and clears the pending task, item and scroll position. It then fills in
 * title and description from the item, blanks the other fields and opens dialog 2.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469250ShowInfoTask implements Runnable {

    final AudioItem item;

    Audio469250ShowInfoTask(final Audio469250 _outer, final AudioItem _item) {
        outer = _outer;
        item = _item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.pendingTask = null; outer.pendingItem = null; outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio469250 outer;
}
