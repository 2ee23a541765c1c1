/*
 * Hands a MetadataTask's outcome for one AudioItem to the owning activity. A resolved track goes
 * to showTrackInfo, and for the two listed error codes the response text is kept in lastBadHtml.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469246TrackResultListener implements MetadataTask.OnResultListener {
    final Audio469246 owner;
    final AudioItem item;

    Audio469246TrackResultListener(Audio469246 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ResolvedTrack result) {
        // The item captured at construction is passed along, so the result is shown against the
        // track that started the lookup.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -1 and -3 fall through to store the response; every other code is ignored.
        switch (code) {
            default:
                return;
            case MetadataTask.ERROR_NOT_STATUS_PAGE:
            case MetadataTask.ERROR_BAD_URL:
        }
        owner.lastBadHtml = response;
    }
}
