/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got,
 * leaving the activity's other track info fields as they are.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.widget.Toast;

final class Audio529774_TrackInfoErrorTask implements Runnable {
	final Audio529774 audio;

	Audio529774_TrackInfoErrorTask (Audio529774 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
        // Called when unable to get the track info
        audio.removeDialog (3);
        Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
	
}
