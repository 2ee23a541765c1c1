package com.dev.app.nawal.zoghbi;

import android.widget.Toast;

/**
 * This failure path closes dialog 3 and shows a long toast. The track-info fields and
 * showingTrackInfo are left unchanged.
 */
final class Audio469243ErrorToast implements Runnable
{
    Audio469243ErrorToast(Audio469243 activity)
    {
        this.audio = activity;
    }


    final Audio469243 audio;


    //--------------------------------------------------------------------------
    @Override
    public final void run()
    //--------------------------------------------------------------------------
    {
        //  Remove the dialog indicating that we're searching
        //  for track information.
        this.audio.removeDialog (3);

        //  Notify the user that we were unable to get
        //  information on the current track.
        Toast.makeText (this.audio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
