/*
 * Runnable for the failure path of a track-info lookup on the Audio469248 screen. It holds no
 * state beyond the owning activity.
 */
package com.dev.app.nawal.zoghbi;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that no track info could be fetched.
 */
final class Audio469248ErrorToast
        implements Runnable {
    final Audio469248 owner;

    Audio469248ErrorToast(Audio469248 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
