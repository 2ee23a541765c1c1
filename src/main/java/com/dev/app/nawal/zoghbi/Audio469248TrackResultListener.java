/*
 * Connects a MetadataTask to the Audio469248 screen. It holds the activity and the AudioItem that
 * started the lookup, passes a resolved track to showTrackInfo, and keeps the failed HTML for two
 * error codes.
 */
package com.dev.app.nawal.zoghbi;

/**
 * Result listener that shows the resolved track for the item it was built with.
 */
final class Audio469248TrackResultListener
        implements MetadataTask.OnResultListener {
    final AudioItem audioItem;
    final Audio469248 owner;

    Audio469248TrackResultListener(Audio469248 activity, AudioItem item) {
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void onResult(ResolvedTrack resolvedTrack) {
        this.owner.showTrackInfo(this.audioItem, resolvedTrack);
    }

    /**
     * Only error codes -3 and -1 keep the failed HTML on the activity. Other failures are ignored.
     */
    @Override
    public final void onError(String failedHtml, int errorCode) {
        // Any other code leaves lastFailedHtml as it was.
        if ((errorCode == MetadataTask.ERROR_BAD_URL) || (errorCode == MetadataTask.ERROR_NOT_STATUS_PAGE)) {
            this.owner.lastFailedHtml = failedHtml;
        }
    }
}
