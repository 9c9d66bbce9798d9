/*
 * Runs when a track-info lookup for Audio529787 fails. It dismisses dialog 3 and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529787_TrackInfoErrorTask implements Runnable {

    final Audio529787 activity;

    Audio529787_TrackInfoErrorTask(Audio529787 radioControl) {
        this.activity = radioControl;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
