package com.dev.app.nawal.zoghbi;

import android.widget.Toast;

final class Audio469244ErrorToast implements Runnable {
	final Audio469244 owner;

	Audio469244ErrorToast(Audio469244 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		// Only a toast is shown; no track info dialog opens.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
