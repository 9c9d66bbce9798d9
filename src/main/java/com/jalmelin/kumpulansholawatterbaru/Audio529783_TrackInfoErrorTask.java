/*
 * Runnable that removes Audio529783's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message. It leaves pendingTask and pendingItem as they are.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529783_TrackInfoErrorTask implements Runnable {
    final Audio529783   audio;

    Audio529783_TrackInfoErrorTask(
        Audio529783 audio529783
    ) {
         super();
        audio = audio529783;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
