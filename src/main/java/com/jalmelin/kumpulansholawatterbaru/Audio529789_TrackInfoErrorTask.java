/*
 * Runnable that removes dialog 3 on the activity and then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529789_TrackInfoErrorTask implements Runnable
{

    /**
     * Used for removeDialog and as the toast's context.
     */
    final Audio529789 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio529789_TrackInfoErrorTask(Audio529789 audio529789)
    {
        activity = audio529789;
    }
}
