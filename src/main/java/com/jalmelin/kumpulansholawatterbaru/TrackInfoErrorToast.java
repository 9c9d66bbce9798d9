/*
 * A Runnable that closes dialog 3 on audio and shows a long toast saying the track info could not
 * be fetched.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio529780 audio;

    TrackInfoErrorToast(Audio529780 audio) {
        this.audio = audio;
    }

    @Override public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
