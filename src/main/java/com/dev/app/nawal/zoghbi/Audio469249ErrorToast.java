/*
 * Runnable that drops dialog 3 and shows a long toast reporting that the track info could not be
 * fetched.
 */
package com.dev.app.nawal.zoghbi;

import android.widget.Toast;

final class Audio469249ErrorToast
implements Runnable
{
	final Audio469249 owner;

	Audio469249ErrorToast(Audio469249 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
