/*
 * Clears dialog 3 on the owner and shows a long toast saying the track info could not be fetched,
 * with the owner serving as the toast's Context.
 */
package com.symetec.bts.newsong.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1605928964_387cdd944e owner;

    TrackInfoErrorRunnable(final Audioplayer_1605928964_387cdd944e owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
