/*
 * Runnable that dismisses dialog 3 on an Audio469250 and shows a long toast saying track info
 * could not be obtained.
 */
package com.dev.app.nawal.zoghbi;

import android.widget.Toast;

final class Audio469250ErrorToast implements Runnable {

    Audio469250ErrorToast(final Audio469250 _outer) {
        outer = _outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio469250 outer;
}
