/*
 * Runnable that replaces dialog 3 with dialog 2 and fills the owner's track-info fields from the
 * AudioItem alone. Title and description come from the item, and every other field is blank.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469246ShowInfoTask implements Runnable {
    final Audio469246 owner;
    final AudioItem item;

    Audio469246ShowInfoTask(Audio469246 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        // Unlike the track-info callback, the dialog is prepared here before the fields are set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // There is no track info on this path, so these fields are blank.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Binding follows the last field write, so the views show this item's title and
        // description.
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
