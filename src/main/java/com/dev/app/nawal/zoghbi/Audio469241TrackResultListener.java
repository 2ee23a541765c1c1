package com.dev.app.nawal.zoghbi;

/**
 * Passes a resolved track for the captured item on to showTrackInfo.
 */
final class Audio469241TrackResultListener implements MetadataTask.OnResultListener {

    final Audio469241 audio;
    final AudioItem item;

    Audio469241TrackResultListener(Audio469241 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ResolvedTrack track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String status, int code) {
        // Only codes -3 and -1 keep the status text; all other codes are dropped.
        if (code == MetadataTask.ERROR_BAD_URL || code == MetadataTask.ERROR_NOT_STATUS_PAGE) {
            audio.lastBadHtml = status;
        }
    }
}
