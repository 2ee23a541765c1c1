package com.dev.app.nawal.zoghbi;

/**
 * This listener is bound to one item, which it forwards together with each result.
 */
final class Audio469243TrackResultListener implements MetadataTask.OnResultListener
{
    Audio469243TrackResultListener(Audio469243 activity, AudioItem item)
    {
        this.audio = activity;
        this.item = item;
    }


    final Audio469243 audio;

    final AudioItem item;

    //--------------------------------------------------------------------------
    @Override
    public final void onError(String html, int errorCode)
    //--------------------------------------------------------------------------
    {
        // Only codes -1 and -3 keep the html in lastHtml. Other codes leave the earlier value in
        // place.
        switch (errorCode)
        {
        case MetadataTask.ERROR_NOT_STATUS_PAGE:
        case MetadataTask.ERROR_BAD_URL:
            //  Keep the text that came with these error codes.
            this.audio.lastHtml = html;
            break;
        }
    }


    //--------------------------------------------------------------------------
    @Override
    public final void onResult(ResolvedTrack result)
    //--------------------------------------------------------------------------
    {
        // The captured item is passed on, not whichever item is current when the result arrives.
        this.audio.showTrackInfo(this.item, result);
    }
}
