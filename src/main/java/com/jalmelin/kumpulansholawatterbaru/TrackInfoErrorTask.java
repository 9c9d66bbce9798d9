package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

/**
 * Task to show error message when unable to load track info.
 */
final class TrackInfoErrorTask implements Runnable {

    private final Audio529792 outer;

    TrackInfoErrorTask(Audio529792 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. The stored track info fields are left as they were.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
