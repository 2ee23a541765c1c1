/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.dev.app.nawal.zoghbi;

import android.widget.Toast;

final class Audio469246ErrorToast implements Runnable {
    final Audio469246 owner;

    Audio469246ErrorToast(Audio469246 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
