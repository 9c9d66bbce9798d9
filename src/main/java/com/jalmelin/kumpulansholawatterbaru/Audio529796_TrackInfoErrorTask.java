/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info message as
 * a long toast, without opening dialog 2.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529796_TrackInfoErrorTask implements Runnable {
    final Audio529796 activity;
    
    Audio529796_TrackInfoErrorTask(final Audio529796 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
