package com.dev.app.nawal.zoghbi;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports in a long toast that no track info was found.
 */
final class Audio469241ErrorToast implements Runnable {

    final Audio469241 audio;

    Audio469241ErrorToast(Audio469241 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
