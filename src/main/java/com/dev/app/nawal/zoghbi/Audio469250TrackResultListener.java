/*
 * Bridges a MetadataTask result to an Audio469250. A resolved track is passed with the item to
 * showTrackInfo, and on error only the page for two error codes is stored; any other error is
 * dropped.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469250TrackResultListener implements MetadataTask.OnResultListener {

    Audio469250TrackResultListener(final Audio469250 _outer, final AudioItem _item) {
        outer = _outer;
        item = _item;
    }

    @Override
    public final void onResult(final ResolvedTrack track) {
        // The item given at construction is passed along, so the screen shows the track this
        // lookup was started for.
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if (errorCode == MetadataTask.ERROR_BAD_URL ||
                errorCode == MetadataTask.ERROR_NOT_STATUS_PAGE) {
            // keep the page returned with these error codes
            outer.lastHtml = html;
        }
        return;
    }

    final Audio469250 outer;
    final AudioItem item;
}
