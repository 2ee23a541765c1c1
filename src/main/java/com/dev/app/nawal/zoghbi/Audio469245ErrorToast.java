package com.dev.app.nawal.zoghbi;

import android.widget.Toast;

final class Audio469245ErrorToast
    implements Runnable
{
    final Audio469245 owner;

    Audio469245ErrorToast(Audio469245 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
