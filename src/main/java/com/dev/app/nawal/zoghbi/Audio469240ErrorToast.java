package com.dev.app.nawal.zoghbi;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports in a long toast that no track info was found.
 */
final class Audio469240ErrorToast implements Runnable {

    final Audio469240 audio;

    Audio469240ErrorToast(Audio469240 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
