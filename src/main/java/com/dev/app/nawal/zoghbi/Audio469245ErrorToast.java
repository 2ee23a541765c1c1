/*
 * Runnable that removes dialog 3 from the owner activity and shows a long toast saying that track
 * info could not be obtained.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
