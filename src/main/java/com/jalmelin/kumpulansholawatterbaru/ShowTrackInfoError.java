/*
 * Runnable that removes dialog 3 from the owner and shows the unable_to_get_track_info string as a
 * long Toast.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class ShowTrackInfoError
    implements Runnable
{

    ShowTrackInfoError(Audio529795 audio529795)
    {
        owner = audio529795;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio529795 owner;
}
