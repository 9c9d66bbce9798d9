/*
 * Closes dialog 3 on the audio screen, which also serves as the toast's Context, and shows a long
 * toast from the unable_to_get_track_info string.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audio529773 audio;

	UnableToGetTrackInfoRunnable(Audio529773 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
