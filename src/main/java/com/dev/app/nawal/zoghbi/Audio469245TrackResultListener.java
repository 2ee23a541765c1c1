/*
 * Listener for a MetadataTask started for one AudioItem. A result goes unchanged to the owner's
 * showTrackInfo together with that item. An error shows nothing; at most it records the returned
 * page in the owner's lastBadHtml.
 */
package com.dev.app.nawal.zoghbi;

final class Audio469245TrackResultListener
    implements MetadataTask.OnResultListener
{
    final Audio469245 owner;
    final AudioItem item;

    Audio469245TrackResultListener(Audio469245 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ResolvedTrack result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int statusCode)
    {
        // Only status codes -3 and -1 keep the page in lastBadHtml. Any other code drops it.
        if (statusCode != MetadataTask.ERROR_BAD_URL && statusCode != MetadataTask.ERROR_NOT_STATUS_PAGE) {
            return;
        }

        // Save HTML page.
        owner.lastBadHtml = html;
    }
}
