package com.dev.app.nawal.zoghbi;

/**
 * Result listener that shows the resolved track for the item it was built with.
 */
final class Audio469248TrackResultListener
        implements MetadataTask.OnResultListener {
    final AudioItem audioItem;
    final Audio469248 audio469248;

    Audio469248TrackResultListener(Audio469248 paramAudio469248, AudioItem paramAudioItem) {
        this.audio469248 = paramAudio469248;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void onResult(ResolvedTrack resolvedTrack) {
        this.audio469248.showTrackInfo(this.audioItem, resolvedTrack);
    }

    /**
     * Only error codes -3 and -1 keep the failed HTML on the activity. Other failures are ignored.
     */
    @Override
    public final void onError(String failedHtml, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.audio469248.lastFailedHtml = failedHtml;
        }
    }
}
