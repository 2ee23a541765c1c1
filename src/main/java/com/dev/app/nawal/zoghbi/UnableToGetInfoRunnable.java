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
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
