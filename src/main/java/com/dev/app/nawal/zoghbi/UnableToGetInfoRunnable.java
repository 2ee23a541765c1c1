/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.dev.app.nawal.zoghbi;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	final Audio469247 owner;

	UnableToGetInfoRunnable(Audio469247 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
