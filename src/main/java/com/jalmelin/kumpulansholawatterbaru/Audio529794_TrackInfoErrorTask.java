/*
 * Runnable that removes the outer object's dialog 3 and then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529794_TrackInfoErrorTask
    implements Runnable
{

    final   Audio529794 outer;

    Audio529794_TrackInfoErrorTask(Audio529794 audio529794)
    {
        outer = audio529794;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
