package com.dev.app.nawal.zoghbi;

final class Audio469246$16 implements MetadataLoaderTask.PlaybackListener {
    final Audio469246 owner;
    final AudioItem item;

    Audio469246$16(Audio469246 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String response, int code) {
        // Only codes -1 and -3 fall through to store the response; every other code is ignored.
        switch (code) {
            default:
                return;
            case -1:
            case -3:
        }
        owner.lastBadHtml = response;
    }
}
