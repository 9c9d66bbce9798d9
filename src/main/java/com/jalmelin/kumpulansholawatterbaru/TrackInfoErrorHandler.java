package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

/**
 * Closes the loading dialog of the audio activity and tells the user that
 * the track info could not be obtained.
 */
final class TrackInfoErrorHandler implements Runnable {
    final Audio529775 m;

    TrackInfoErrorHandler(Audio529775 main) {
        m = main;
    }

    @Override
    public final void run() {
        // The info fields are not touched and dialog 2 is not shown. Only dialog 3 is removed.
        m.removeDialog(3);

        // Show a toast about the failure
        Toast.makeText(m, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
